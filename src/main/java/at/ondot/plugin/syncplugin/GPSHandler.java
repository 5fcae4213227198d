/*
 * Stores location fixes in a SQLite table named GPS and later moves them out as JSON for
 * replication. A lazily created singleton shares one static database handle, and getInstance
 * reopens that handle whenever it is null or closed, so code should fetch the instance again after
 * close(). insertPosition adjusts the fix time, filters by future time and by the configured
 * accuracy, then writes a row. getCurrentPosition and getLastGpsTimestamp read the newest row, and
 * putGpsDataIntoReplicationDb packs all older rows into one DeviceInfoList message for
 * ModuleHandler and deletes them in the same transaction.
 */
package at.ondot.plugin.syncplugin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSHandler {

    private static final String TAG = GPSHandler.class.getSimpleName();

    private static SQLiteDatabase gpsDb;
    private static GPSHandler instance;

    /**
     * Offset added to a fix time by correctGPSTimestamp; the shifted value is kept only if it
     * lands within a day of the device clock.
     */
    private static final long GPSRolloverFixInMilliseconds = 619315200000L;

    private GPSHandler (){
        // openDB catches its own exceptions, so the singleton is still created when the open
        // fails, leaving gpsDb null or closed until a later getInstance call retries.
        openDB();
    }

    public static synchronized GPSHandler getInstance() {
        if (instance == null){
            instance = new GPSHandler();
        } else {
            // Recovers the shared handle after close() or a failed open; getInstance is the only
            // place that reopens it.
            if (gpsDb==null || !gpsDb.isOpen())
                openDB();
        }
        return instance;
    }

    private static void openDB() {
        String dbPath = "";
        try {
            dbPath = SettingsManager.getInstance().getPreferenceString("gpsDatabasePath");
            gpsDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            Logger.getInstance().d(TAG, "Successfully opened System DB " + dbPath);

            // Runs on every open, including reopens from getInstance, so the table definition is
            // applied each time the handle is created.
            SQLiteHelper.createTable(gpsDb, SQLiteHelper.CREATE_TABLE_GPS);
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Could not open GPS Database: " + dbPath, e);
        }
    }

    /**
     * Closes only the shared handle and keeps the singleton, so the next getInstance call reopens
     * the database; a null or already closed handle is skipped.
     */
    public synchronized void close(){
        try {
            if (gpsDb!=null && gpsDb.isOpen())
                gpsDb.close();
        } catch (SQLiteException e) {
            Logger.getInstance().e(TAG, "Could not close GPS Database", e);
        }
    }

    /**
     * Accepts the shifted time only if it falls strictly between now minus 24 hours and now plus
     * 24 hours, otherwise returns the raw time. Example: a raw time equal to now minus the offset
     * becomes now and is used, while a raw time already near now would move far into the future,
     * fail the window and be kept unchanged.
     */
    private long correctGPSTimestamp (long timeStamp) {
        long correctedTimeStamp = timeStamp + GPSRolloverFixInMilliseconds;

        Calendar cal = Calendar.getInstance();
        // The two Calendars are each built from the current time, one moved a day forward and one
        // a day back, to form the acceptance window.
        cal.add(Calendar.HOUR_OF_DAY, 24);

        long plusOneDayTimestamp = cal.getTimeInMillis();
        Calendar minusCal = Calendar.getInstance();
        minusCal.add(Calendar.HOUR_OF_DAY, -24);
        long minusOneDayTimestamp = minusCal.getTimeInMillis();

        if (correctedTimeStamp > minusOneDayTimestamp && correctedTimeStamp < plusOneDayTimestamp) {
            Logger.getInstance().d(TAG, String.format("GPS Timestamp '%s' corrected to '%s' cause of Weekrollover-Problem", timeStamp + "", correctedTimeStamp + ""));
            return correctedTimeStamp;
        }

        return timeStamp;
    }

    /**
     * position must be non-null; batteryLevel may be null and is then stored as NULL, which the
     * export later checks before adding BatteryState.
     */
    public synchronized void insertPosition (Location position, Integer batteryLevel) throws Exception {
        float databaseAccuracy;
        long currentTimestamp = System.currentTimeMillis();

        // The correction runs before the 30 day check, so the limit applies to the corrected time,
        // not the raw fix time.
        long databaseTimeStamp = correctGPSTimestamp(position.getTime());
        if (databaseTimeStamp >= currentTimestamp + 2592000000L){
            // Don't use fixes from 30 days or more in the future
            return;
        }

        ContentValues positionCV = new ContentValues();
        positionCV.put("Timestamp", databaseTimeStamp);
        positionCV.put("Longitude", position.getLongitude());
        positionCV.put("Latitude", position.getLatitude());
        databaseAccuracy = position.getAccuracy();
        positionCV.put("Accuracy", databaseAccuracy);
        positionCV.put("Speed", position.getSpeed() * 3.6f); // Location gives us speed in m/s need km/h
        positionCV.put("Bearing", position.getBearing());
        positionCV.put("BatteryLevel", batteryLevel);

        float requiredGpsAccuracy = SettingsManager.getInstance().getPreferenceFloat("GPSAccuracy");

        // A GPSAccuracy of 0 turns the filter off; otherwise the comparison is strict. Example:
        // with a required value of 20, an accuracy of 19.5 is stored and an accuracy of 20 is not.
        if (requiredGpsAccuracy == 0 || databaseAccuracy < requiredGpsAccuracy) {
            SQLiteHelper.insertData(gpsDb, "GPS", positionCV);
            Logger.getInstance().g(TAG, "Inserted GPS coordinate with accuracy: " + databaseAccuracy);
        } else {
            Logger.getInstance().g(TAG, "Did NOT insert GPS coordinate with accuracy: " + databaseAccuracy);
        }
    }

    /**
     * Reads the newest row by Timestamp and builds a Location that carries only its time and
     * bearing; the other selected columns are not copied. Returns null when the table is empty or
     * the read throws.
     */
    private Location getLastKnownPosition() {

        Location lastKnownPosition = null;
        Cursor latestPositionCursor = null;
        float dbBearing = 0;

        try {
            latestPositionCursor = SQLiteHelper.readData(gpsDb, "GPS", new String[]{"Timestamp", "Longitude", "Latitude", "Speed", "Bearing"}, null, null, "Timestamp DESC", "1");

            if (latestPositionCursor != null && latestPositionCursor.getCount() == 1) {
                if (latestPositionCursor.moveToFirst()) {
                    lastKnownPosition = new Location("gps");
                    lastKnownPosition.setTime(latestPositionCursor.getLong(0));
                    dbBearing = latestPositionCursor.getFloat(4);
                    lastKnownPosition.setBearing(dbBearing);
                }
            }
            latestPositionCursor.close();
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Error getting last GPS position from DB", e);
        }

        return lastKnownPosition;
    }

    /**
     * Builds JSON from the newest row with the keys SysDateCreated (epoch milliseconds, not ISO
     * text), Logitude, Latitude, Speed (in km/h as stored) and Heading. An empty or unreadable
     * table raises GpsHandlerException, which is unchecked.
     */
    public JSONObject getCurrentPosition() throws Exception {
        JSONObject currentPosition = new JSONObject();
        // We just get the last entry from the database
        Cursor positionCursor = SQLiteHelper.readData(gpsDb, "GPS", new String[]{"Timestamp", "Longitude", "Latitude", "Speed", "Bearing"}, null, null, "Timestamp DESC", "1");
        // The cursor is closed before throwing so the failure path releases it as well.
        if (positionCursor==null || positionCursor.getCount()!=1 || !positionCursor.moveToFirst()){
            if (positionCursor != null) positionCursor.close();
            throw new GpsHandlerException("GPS table empty or inaccessible");
        }

        currentPosition.put("SysDateCreated", positionCursor.getLong(0));
        currentPosition.put("Logitude", positionCursor.getDouble(1));
        currentPosition.put("Latitude", positionCursor.getDouble(2));
        currentPosition.put("Speed", positionCursor.getFloat(3));
        currentPosition.put("Heading", positionCursor.getFloat(4));
        positionCursor.close();
        return currentPosition;
    }

    /**
     * Returns 0 when the table has no rows. It is also called inside putGpsDataIntoReplicationDb,
     * which works because both lock the same instance and Java monitors are reentrant.
     */
    public synchronized long getLastGpsTimestamp() throws Exception {
        long lastGpsTimeStamp = 0;

        Cursor lastGpsTimestampCursor = SQLiteHelper.readData(gpsDb, "GPS", new String[]{"Timestamp"}, null, null, "Timestamp DESC", "1");
        if (lastGpsTimestampCursor != null && lastGpsTimestampCursor.getCount() == 1) {
            if (lastGpsTimestampCursor.moveToFirst()) {
                lastGpsTimeStamp = lastGpsTimestampCursor.getLong(0);
            }
        }
        lastGpsTimestampCursor.close();
        return lastGpsTimeStamp;
    }

    /**
     * Delegates to SQLiteHelper.typeExistsInDb with the argument 1 and reports false when that
     * call throws.
     */
    public synchronized boolean entryExists () {
        boolean exists = false;
        try {
            exists = SQLiteHelper.typeExistsInDb(gpsDb, "GPS", 1);
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Could not fetch number of entries in GPS table", e);
        }
        return exists;
    }

    /**
     * Removes every row without a filter; errors are logged and swallowed, so callers get no
     * signal of failure.
     */
    public synchronized void deleteAllGpsEntries() {
        try {
            SQLiteHelper.deleteData(gpsDb, "GPS", null, null);
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Could not delete residual entries from GPS table", e);
        }
    }

    /**
     * Reading the bound, building the message, handing it to ModuleHandler and deleting the rows
     * all run in one transaction. setTransactionSuccessful is reached only if none of them throws;
     * otherwise the exception is logged and endTransaction rolls back the GPS delete.
     */
    public synchronized void putGpsDataIntoReplicationDb(int deviceId, int transportId){
        long noValidGPSRecordsUpperBound = 0;
        JSONObject jsonObject;
        JSONArray jsonArray;

        try {
            gpsDb.beginTransaction();
            // Rows are selected with Timestamp strictly below the newest timestamp, so the newest
            // row stays in the table for getCurrentPosition. Example: rows at 100, 200 and 300
            // export and delete 100 and 200 and keep 300. An empty table gives a bound of 0, which
            // matches no row with a non-negative timestamp.
            noValidGPSRecordsUpperBound = getLastGpsTimestamp();

            Cursor gpsDataCursor = SQLiteHelper.readData(gpsDb,
                                                "GPS",
                                                    new String[]{"Timestamp", "Longitude", "Latitude", "Accuracy", "Speed", "Bearing", "BatteryLevel"},
                                                    "Timestamp < ?",
                                                    new String[]{noValidGPSRecordsUpperBound + ""},
                                                    "Timestamp",null);
            // With no matching rows, no message is queued and nothing is deleted, yet the
            // transaction is still marked successful.
            if(gpsDataCursor!=null && gpsDataCursor.getCount() > 0) {
                jsonArray = new JSONArray();
                while (gpsDataCursor.moveToNext()){
                    jsonObject = new JSONObject();

                    // The stored Accuracy value is rounded and sent as SatelliteCount; speed and
                    // heading are rounded to whole numbers but kept as floats, so 12.6 becomes
                    // 13.0.
                    int satCount = Math.round(gpsDataCursor.getFloat(3));
                    float speed = Math.round(gpsDataCursor.getFloat(4));
                    float heading = Math.round(gpsDataCursor.getFloat(5));
                    long gpsTimestamp = gpsDataCursor.getLong(0);

                    jsonObject.put("DeviceID", deviceId);
                    jsonObject.put("ReferenceID", transportId);
                    jsonObject.put("Longitude", gpsDataCursor.getDouble(1));
                    jsonObject.put("Latitude", gpsDataCursor.getDouble(2));
                    jsonObject.put("SatelliteCount", satCount);
                    jsonObject.put("Speed", speed);
                    jsonObject.put("Heading", heading);
                    jsonObject.put("SysDateCreated", timestampToISOString(gpsTimestamp));

                    // BatteryState is left out of the object when the stored battery level is
                    // NULL.
                    if (!gpsDataCursor.isNull(6)) {
                        jsonObject.put("BatteryState", gpsDataCursor.getInt(6));
                    }

                    jsonArray.put(jsonObject);
                }
                jsonObject = new JSONObject();
                jsonObject.put("Type", "DeviceInfoList");
                jsonObject.put("Direction", "TS");
                jsonObject.put("Data", jsonArray);
                ModuleHandler.getInstance().insertRow("DataToSend", jsonObject);
                // Uses the same bound as the read, so exactly the rows just packed are deleted.
                SQLiteHelper.deleteData(gpsDb,"GPS", "Timestamp < ?", new String[]{noValidGPSRecordsUpperBound + ""});

                Logger.getInstance().d(TAG,"Replicating " + jsonArray.length() + " valid GPS Entries");
            }

            gpsDb.setTransactionSuccessful();

        } catch (JSONException e) {
            Logger.getInstance().e(TAG, "Could not read GPS-Entries from DB", e);
        } catch (SQLiteException e){
            Logger.getInstance().e(TAG, "Could not write GPS-Entries into Replication-DB", e);
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Error exporting GPS entries", e);
        } finally {
            gpsDb.endTransaction();
        }
    }

    /**
     * Formats epoch milliseconds as ISO 8601 in UTC with milliseconds and a literal Z. Example: 0
     * gives 1970-01-01T00:00:00.000Z. A new formatter is built on every call.
     */
    private String timestampToISOString(long timeStamp) {
        TimeZone gmtUTC = TimeZone.getTimeZone("UTC");
        SimpleDateFormat sdfIsoInternal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdfIsoInternal.setTimeZone(gmtUTC);
        Date dateTime = new Date(timeStamp);
        return sdfIsoInternal.format(dateTime);
    }
}
