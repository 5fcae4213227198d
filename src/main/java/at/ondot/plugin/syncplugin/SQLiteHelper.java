package at.ondot.plugin.syncplugin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * SQLiteHelper Klasse
 * <p>
 * Stellt diverse Hilfsmethoden zur Verfügung
 * Vereinfacht die Arbeit mit der lokalen SQLite Datenbank
 *
 */

public class SQLiteHelper {

    /**
     * These table names serve both the CREATE statements and the table argument of the helpers;
     * Shipment, DataToSend and Transport have no CREATE statement in this class.
     */
    public static final String TABLE_CONFIGURATION = "Configuration";
    public static final String TABLE_GPS = "GPS";
    public static final String TABLE_LOG = "Log";
    public static final String TABLE_SHIPMENT = "Shipment";
    public static final String TABLE_DATA_TO_SEND = "DataToSend";
    public static final String TABLE_TRANSPORT = "Transport";

    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_TIMESTAMP = "Timestamp";
    public static final String COLUMN_LATITUDE = "Latitude";
    public static final String COLUMN_LONGITUDE = "Longitude";
    public static final String COLUMN_ACCURACY = "Accuracy";
    public static final String COLUMN_SPEED = "Speed";
    public static final String COLUMN_BEARING = "Bearing";
    public static final String COLUMN_BATTERYLEVEL = "BatteryLevel";
    public static final String COLUMN_MESSAGE = "Message";
    public static final String COLUMN_LOGLEVEL = "Loglevel";
    public static final String COLUMN_SOURCE = "Source";
    public static final String COLUMN_JSON_CONTENT = "JsonContent";
    public static final String COLUMN_IS_DEFAULT = "IsDefault";
    public static final String COLUMN_ADDITIONAL_INFO = "AdditionalInfo";

    /**
     * Timestamp and Message are NOT NULL, so an insert without them fails. ID is an INTEGER
     * PRIMARY KEY and aliases SQLite's rowid, so leaving it out assigns the next id.
     */
    public static final String CREATE_TABLE_LOG = "CREATE TABLE IF NOT EXISTS " + TABLE_LOG
            + " (" + COLUMN_ID + " INTEGER PRIMARY KEY, "
            + COLUMN_TIMESTAMP + " INTEGER NOT NULL, "
            + COLUMN_LOGLEVEL + " INTEGER, "
            + COLUMN_SOURCE + " TEXT, "
            + COLUMN_MESSAGE + " TEXT NOT NULL,"
            + COLUMN_ADDITIONAL_INFO + " TEXT)";

    /**
     * Position and Accuracy are required; Speed, Bearing and BatteryLevel may be NULL. Because of
     * IF NOT EXISTS, an existing GPS table keeps its old schema even though this statement lists
     * BatteryLevel, which is why createTable checks for that column.
     */
    public static final String CREATE_TABLE_GPS = "CREATE TABLE IF NOT EXISTS " + TABLE_GPS
            + " (" + COLUMN_ID + " INTEGER PRIMARY KEY, "
            + COLUMN_TIMESTAMP + " INTEGER NOT NULL, "
            + COLUMN_LONGITUDE + " REAL NOT NULL, "
            + COLUMN_LATITUDE + " REAL NOT NULL, "
            + COLUMN_ACCURACY + " REAL NOT NULL, "
            + COLUMN_SPEED + " REAL, "
            + COLUMN_BEARING + " REAL, "
            + COLUMN_BATTERYLEVEL + " INTEGER)";

    /**
     * The configuration is stored as JSON text, one row per ID.
     */
    public static final String CREATE_TABLE_CONFIGURATION = "CREATE TABLE IF NOT EXISTS " + TABLE_CONFIGURATION
            + " (" + COLUMN_ID + " INTEGER PRIMARY KEY, "
            + COLUMN_JSON_CONTENT + " TEXT)";

    private static final String TAG = SQLiteHelper.class.getSimpleName();


    /**
     * Erstellt die oben definierte Tabelle, wenn noch nicht vorhanden
     *
     * @param db    SQLiteDatabase in welcher die Tabelle erstellt werden soll
     * @param query CREATE TABLE Statement
     * @throws Exception
     */
    public static void createTable(SQLiteDatabase db, String query) throws Exception {
        // IF NOT EXISTS lets this run on every start without touching an existing table or its
        // rows.
        db.execSQL(query);
        if (query == CREATE_TABLE_GPS) {
            Cursor cursor = db.rawQuery("PRAGMA table_info('" + TABLE_GPS + "')", null);
            boolean doAlter = true;
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    // The comparison ignores case because SQLite treats column names
                    // case-insensitively; the loop reads every column even after a match.
                    if (COLUMN_BATTERYLEVEL.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name"))))
                        doAlter = false;
                }
                cursor.close();
                if (doAlter) {
                    // ADD COLUMN appends a nullable INTEGER, so rows that already exist get NULL
                    // as their battery level.
                    db.execSQL("ALTER TABLE " + TABLE_GPS + " ADD COLUMN " + COLUMN_BATTERYLEVEL + " INTEGER");
                    Logger.getInstance().i(TAG, "Alter Table vielleicht durchgeführt");
                } else {
                    Logger.getInstance().i(TAG, "Alter Table nicht notwendig");
                }
            } else {
                db.execSQL(query);
                Logger.getInstance().w(TAG, "PRAGMA fehlgeschlagen");
            }
        }
    }


    /**
     * Maps onto SQLiteDatabase.query without GROUP BY or HAVING. A null clause selects every row
     * and a null limit returns all matches; the caller must close the cursor.
     */
    public static Cursor readData(SQLiteDatabase db, String table, String[] projection, String clause, String[] args, String sortOrder, String limit) throws Exception {
        return db.query(table, projection, clause, args, null, null, sortOrder, limit);
    }


    /**
     * insertOrThrow throws on a constraint failure, such as a missing NOT NULL Timestamp, instead
     * of returning -1. On success it returns the new row id.
     */
    public static long insertData(SQLiteDatabase db, String table, ContentValues values) throws Exception {
        return db.insertOrThrow(table, null, values);
    }


    /**
     * On a primary-key or unique conflict, replace deletes the existing row and inserts the new
     * values, returning the resulting row id.
     */
    public static long insertOrReplaceData(SQLiteDatabase db, String table, ContentValues values) throws Exception {
        long rowID = db.replaceOrThrow(table, null, values);
        Log.v(TAG, "Insertd or Replaced ID " + rowID + " rows from Table " + table);
        return rowID;
    }


    public static int updateData(SQLiteDatabase db, String table, ContentValues values, String clause, String[] args) throws Exception {
        // A null clause updates every row in the table; the return value is the number of rows
        // changed.
        int rowsUpdated = db.update(table, values, clause, args);
        Log.v(TAG, "Updated Row in Table " + table + "! Rows affected: " + rowsUpdated);
        return rowsUpdated;
    }


    public static int deleteData(SQLiteDatabase db, String table, String clause, String[] args) throws Exception {
        // A null clause deletes every row; the count of removed rows is returned.
        int rowsDeleted = db.delete(table, clause, args);
        Log.v(TAG, "Deleted " + rowsDeleted + " rows from Table " + table);
        return rowsDeleted;
    }

    /**
     * Pruefen, ob die Tabelle mindestens minRows Zeilen enthaelt
     *
     * @param database Datenbankhandle
     * @param table    TabellenName
     * @param minRows  Mindestanzahl der Zeilen
     * @return <b>true</b> wenn mindestens minRows Zeilen vorhanden sind ansonsten false
     * @throws Exception
     */
    public static boolean typeExistsInDb(SQLiteDatabase database, String table, int minRows) throws Exception {
        // LIMIT caps the read at minRows + 1 rows, and the check below is true when count >=
        // minRows. Example: minRows 3 reads at most 4 rows and returns true for 3 or 4. minRows 0
        // always returns true.
        Cursor cursor = database.rawQuery("SELECT * FROM " + table + " LIMIT " + (minRows + 1), null);

        boolean exists = false;

        if (cursor != null) {
            if (cursor.getCount() > minRows - 1) {
                exists = true;
            }
        }
        cursor.close();
        return exists;
    }

}
