/*
 * Owns the SQLite schema of the app database. Its helper creates the locations and petlog tables
 * the first time the database file is opened, and when the version rises it drops and recreates
 * both, discarding all stored rows. Open obtains the handle through the helper and Close releases
 * it. The other adapters open the same name and version with helpers that create nothing, so the
 * tables exist only once this helper has created the file.
 */
package sss.com.traccar808app.persistance;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {
    public static final String DATABASE_NAME = "Traccar808AppDB";
    /**
     * Raising this number runs onUpgrade on the next open, which erases every saved location and
     * pet log.
     */
    public static final int DATABASE_VERSION = 1;


    private final Context context;
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    private static final String CREATE_TABLE_LOCATIONS =
            "create table locations" +
                    "(_id integer primary key autoincrement, " +
                    "loc_name TEXT," +
                    "loc_lat REAL," +
                    "loc_long REAL" +
                    ");";
    /**
     * pl_date holds a millisecond timestamp, written from PetLocation.m_TimeStampMS by
     * PetLogDBAdapter.
     */
    private static final String CREATE_TABLE_PETLOG =
            "create table petlog" +
                    "(_id integer primary key autoincrement, " +
                    "pl_petnum INTEGER," +
                    "pl_date INTEGER," +
                    "pl_lat REAL," +
                    "pl_long REAL," +
                    "pl_satnum INTEGER," +
                    "pl_fixquality INTEGER" +
                    ");";


    public DBAdapter(Context ctx) {

        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    /**
     * Helper class that actually creates and manages
     * the provider's underlying data repository.
     */

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_LOCATIONS);
            db.execSQL(CREATE_TABLE_PETLOG);
        }

        /**
         * Any version change is handled the same way: both tables are dropped and rebuilt empty by
         * reusing onCreate.
         */
        @Override
        public void onUpgrade(
                SQLiteDatabase db,
                int oldVersion,
                int newVersion) {
            Log.i("DBAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS locations");
            db.execSQL("DROP TABLE IF EXISTS petlog");
            onCreate(db);
        }
    }    //End Database Helper class


    public void Close() {
        DBHelper.close();
    }

    /**
     * getWritableDatabase creates the file and runs onCreate, or upgrades it, on the first call;
     * later calls reuse the file.
     */
    public DBAdapter Open() throws SQLException {
        db = DBHelper.getWritableDatabase();
        return this;
    }
}
