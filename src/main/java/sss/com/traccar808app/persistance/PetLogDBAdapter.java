/*
 * Stores and queries pet position fixes in the petlog table as PetLocation objects. The read,
 * batch insert and delete methods open the database through a helper that creates nothing, do
 * their work and close it again. CreateLogEntry is the exception: it needs m_Db already open,
 * which CreateLogEntryInBatch provides inside one transaction. Dates are stored as millisecond
 * timestamps, so period queries compare raw longs, and rows become objects by column position.
 */
package sss.com.traccar808app.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import sss.com.traccar808app.model.PetLocation;

public class PetLogDBAdapter {

    public static final String TABLE_NAME = "petlog";
    public static final String PETLOG_ID = "_id";
    public static final String PETLOG_PETNUM = "pl_petnum";
    public static final String PETLOG_DATE = "pl_date";
    public static final String PETLOG_LAT = "pl_lat";
    public static final String PETLOG_LONG = "pl_long";
    public static final String PETLOG_SATNUM = "pl_satnum";
    public static final String PETLOG_FIXQUALITY = "pl_fixquality";
    private static final String TAG = PetLogDBAdapter.class.getName();
    private final Context m_Ctx;
    /**
     * Replaced on every Open; Close before any Open throws a NullPointerException because the
     * helper is still null.
     */
    private DatabaseHelper m_DbHelper;
    private SQLiteDatabase m_Db;

    /**
     * Helper class that actually creates and manages
     * the provider's underlying data repository.
     */

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DBAdapter.DATABASE_NAME, null, DBAdapter.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(
                SQLiteDatabase db,
                int oldVersion,
                int newVersion) {
        }
    }    //End Database Helper class


    public PetLogDBAdapter(Context ctx) {
        this.m_Ctx = ctx;
    }

    /**
     * Indexes 0 to 6 follow the order id, pet number, date, latitude, longitude, satellites, fix
     * quality. The satellite count and fix quality are cast to byte, so a stored 200 comes back as
     * -56, and coordinates narrowed to float keep about seven significant digits.
     */
    private PetLocation CursorToPetLocation(Cursor c) {
        long timeStampMS = c.getLong(2);
        PetLocation loc = new PetLocation();
        loc.m_ID = (int) c.getLong(0);
        loc.m_Petnumber = (int) c.getLong(1);
        loc.m_Date = new Date(timeStampMS);
        loc.m_TimeStampMS = timeStampMS;
        loc.m_Lat = (float) c.getDouble(3);
        loc.m_Long = (float) c.getDouble(4);
        loc.m_SatsVisible = (byte) c.getLong(5);
        loc.m_FixQuality = (byte) c.getLong(6);
        return loc;
    }

    //Returns a cursor over all records in table
    private Cursor GetAllRecords() {
        return m_Db.query(TABLE_NAME,
                new String[]{PETLOG_ID, PETLOG_PETNUM, PETLOG_DATE, PETLOG_LAT, PETLOG_LONG, PETLOG_SATNUM, PETLOG_FIXQUALITY},
                null, null, null, null, null);
    }

    //Returns a cursor over the records of a specific pet number
    private Cursor GetPetLogEntry(int petNum) {
        String whereClause = PETLOG_PETNUM + "=" + petNum;
        return m_Db.query(TABLE_NAME,
                new String[]{PETLOG_ID, PETLOG_PETNUM, PETLOG_DATE, PETLOG_LAT, PETLOG_LONG, PETLOG_SATNUM, PETLOG_FIXQUALITY},
                whereClause, null, null, null, null);
    }

    //Returns a cursor over the records of a specific pet number within a period
    private Cursor GetPetLogEntryByperiod(int petNum, long startDate, long endDate) {
        // Both bounds are inclusive, e.g. start 1000 and end 2000 return rows dated exactly 1000
        // and 2000 as well as those in between.
        String whereClause = PETLOG_PETNUM + "=" + petNum + " AND (" + PETLOG_DATE + " >= " + startDate + " AND " + PETLOG_DATE + "<=" + endDate + ")";
        // A null column list returns every column in table order, which DBAdapter defines as the
        // same order CursorToPetLocation reads by index.
        return m_Db.query(TABLE_NAME, null, whereClause, null, null, null, null, null);
    }


    //Creates a log entry; the database must already be open
    public long CreateLogEntry(PetLocation loc) {
        ContentValues v = new ContentValues();
        v.put(PETLOG_PETNUM, loc.m_Petnumber);
        v.put(PETLOG_LAT, loc.m_Lat);
        v.put(PETLOG_LONG, loc.m_Long);
        // The date column is written from m_TimeStampMS, not m_Date, so only the timestamp field
        // decides what the period queries match.
        v.put(PETLOG_DATE, loc.m_TimeStampMS);
        v.put(PETLOG_SATNUM, loc.m_SatsVisible);
        v.put(PETLOG_FIXQUALITY, loc.m_FixQuality);
        long returnValue = -1L;
        // insert returns the new row id, or -1 if this row failed.
        returnValue = m_Db.insert(TABLE_NAME, null, v);
        return returnValue;
    }


    //Creates multiple logentries in a batch
    public long CreateLogEntryInBatch(List<PetLocation> locs) {
        // Only inserts that did not return -1 are counted, e.g. five locations with one failure
        // give 4; an empty list returns 0 after opening and closing the database.
        long insertedRows = 0;
        Open();
        // Wrapping all inserts in one transaction turns them into a single commit instead of one
        // commit per row.
        m_Db.beginTransaction();
        for (PetLocation loc : locs) {
            //Use CreateLogEntry to insert records
            if (CreateLogEntry(loc) != -1) {
                insertedRows++;
            }
        }
        // The transaction is marked successful even when some inserts failed, so the rows that did
        // insert are kept.
        m_Db.setTransactionSuccessful();
        m_Db.endTransaction();
        Close();
        return insertedRows;
    }

    //Deletes all records in table
    public void DeleteAll() {
        Open();
        // All rows are removed in one statement, with no explicit transaction around it.
        m_Db.execSQL("delete from " + TABLE_NAME);
        Close();
    }

    //Returns all pet locations in a Collection
    public List<PetLocation> GetAllPetLogs() {
        List<PetLocation> locationList = new ArrayList<>();

        Open();
        Cursor c = GetAllRecords();
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            PetLocation loc = CursorToPetLocation(c);
            locationList.add(loc);
            c.moveToNext();
        }
        c.close();
        Close();

        return locationList;
    }

    //Returns all pet locations in a Collection for specific petnumber
    public List<PetLocation> GetAllPetLogsByNumber(int petNum) {
        List<PetLocation> locationList = new ArrayList<>();

        // Rows of other pet numbers are filtered out by the query itself; an unknown number gives
        // an empty list.
        Open();
        Cursor c = GetPetLogEntry(petNum);
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            PetLocation loc = CursorToPetLocation(c);
            locationList.add(loc);
            c.moveToNext();
        }
        c.close();
        Close();

        return locationList;
    }

    //Returns all pet locations in a Collection for specific petnumber and period
    public List<PetLocation> GetAllPetLogsByNumberPeriod(int petNum, long startDate, long endDate) {
        List<PetLocation> locationList = new ArrayList<>();

        Open();
        // Both dates are milliseconds in the same unit as pl_date.
        Cursor c = GetPetLogEntryByperiod(petNum, startDate, endDate);
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            PetLocation loc = CursorToPetLocation(c);
            locationList.add(loc);
            c.moveToNext();
        }
        c.close();
        Close();

        return locationList;
    }


    // ---opens the database---
    public PetLogDBAdapter Open() throws SQLException {
        // A fresh helper is made on each open; its empty onCreate means opening never builds the
        // table.
        m_DbHelper = new DatabaseHelper(m_Ctx);
        m_Db = m_DbHelper.getWritableDatabase();
        return this;
    }

    // ---closes the database---
    public void Close() {
        m_DbHelper.close();
    }
}
