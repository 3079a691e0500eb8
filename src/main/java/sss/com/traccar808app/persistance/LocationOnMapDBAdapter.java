/*
 * Reads and writes rows of the locations table as LocationOnMap objects. Each public data method
 * opens the database itself through a new helper, runs its query or write, and closes before
 * returning, so callers do not call Open or Close around them. The helper's create and upgrade
 * hooks do nothing, so the table has to exist already from DBAdapter's schema. Cursor rows become
 * objects by column position, in the projection order id, name, latitude, longitude.
 */
package sss.com.traccar808app.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import sss.com.traccar808app.model.LocationOnMap;

public class LocationOnMapDBAdapter {

    public static final String TABLE_NAME = "locations";
    public static final String LOC_ID = "_id";
    public static final String LOC_LAT = "loc_lat";
    public static final String LOC_LONG = "loc_long";
    public static final String LOC_NAME = "loc_name";

    private final Context m_Ctx;

    /**
     * Replaced on every Open; Close acts on whichever helper is current, and calling Close before
     * any Open throws a NullPointerException because the field is still null.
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


    public LocationOnMapDBAdapter(Context ctx) {
        this.m_Ctx = ctx;
    }

    /**
     * Indexes 0 to 3 follow the projection order of the query methods below. Coordinates stored as
     * REAL doubles are narrowed to float, keeping about seven significant digits.
     */
    private LocationOnMap CursorToLocationOnMap(Cursor c) {
        LocationOnMap loc = new LocationOnMap();
        loc.m_ID = c.getLong(0);
        loc.m_Name = c.getString(1);
        loc.m_Lat = (float) c.getDouble(2);
        loc.m_Long = (float) c.getDouble(3);
        return loc;
    }

    //Returns a cursor over all records in table
    private Cursor GetAllRecords() {
        // Needs m_Db to be open; the public callers open it first.
        return m_Db.query(TABLE_NAME,
                new String[]{LOC_ID, LOC_NAME, LOC_LAT, LOC_LONG},
                null, null, null, null, null);
    }

    //Returns a cursor over a specific record in table
    private Cursor GetRecordByID(long id) throws SQLException {
        return m_Db.query(true,
                TABLE_NAME,
                new String[]{LOC_ID, LOC_NAME, LOC_LAT, LOC_LONG},
                LOC_ID + "=" + id, null, null, null, null, null);
    }


    //Creates a location on map record
    public long CreateLocationOnMap(String name, double latitude, double longitude) {
        ContentValues v = new ContentValues();
        v.put(LOC_NAME, name);
        v.put(LOC_LAT, latitude);
        v.put(LOC_LONG, longitude);
        // insert returns the new row id, or -1 if the row could not be inserted.
        long returnValue = -1L;
        Open();
        m_Db.beginTransaction();
        returnValue = m_Db.insert(TABLE_NAME, null, v);
        m_Db.setTransactionSuccessful();
        m_Db.endTransaction();
        Close();
        return returnValue;
    }

    //Deletes all records in table
    public void DeleteAll() {
        Open();
        m_Db.beginTransaction();
        // Without a WHERE clause every row is removed; AUTOINCREMENT ids are not reused
        // afterwards, so new rows continue from the highest id ever issued.
        m_Db.execSQL("delete from " + TABLE_NAME);
        m_Db.setTransactionSuccessful();
        m_Db.endTransaction();
        Close();
    }

    //Returns all LocationOnMap records in a Collection
    public List<LocationOnMap> GetAllLocationOnMap() {
        List<LocationOnMap> locationList = new ArrayList<>();

        Open();
        Cursor c = GetAllRecords();
        // On an empty table moveToFirst finds no row and isAfterLast is already true, so the loop
        // is skipped and an empty list is returned.
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            LocationOnMap loc = CursorToLocationOnMap(c);
            locationList.add(loc);
            c.moveToNext();
        }
        c.close();
        Close();

        return locationList;
    }



    // ---opens the database---
    public LocationOnMapDBAdapter Open() throws SQLException {
        // A fresh helper is made on each open; its empty onCreate means opening never builds the
        // table.
        m_DbHelper = new DatabaseHelper(m_Ctx);
        m_Db = m_DbHelper.getWritableDatabase();
        return this;
    }

    //Updates a record in table
    public boolean UpdateRecordByID(long locationID, String name, double latitude, double longitude) {
        ContentValues values = new ContentValues();
        values.put(LOC_NAME, name);
        values.put(LOC_LAT, latitude);
        values.put(LOC_LONG, longitude);
        Open();
        // update reports how many rows changed, so this is true only if a row with that id
        // existed; the id is a long, so concatenating it into the clause adds only digits.
        boolean bUpdated = m_Db.update(TABLE_NAME, values, LOC_ID + "=" + locationID, null) > 0;
        Close();
        return bUpdated;
    }

    // ---closes the database---
    public void Close() {
        m_DbHelper.close();
    }
}
