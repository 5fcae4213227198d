/*
 * Stores module rows as JSON text in a SQLite database whose path comes from the
 * moduleDatabasePath setting, through one shared instance. getInstance opens the database on first
 * use and reopens it on later calls if it was closed, so close() can be followed by getInstance()
 * to resume. The insert, update and delete methods build ContentValues with an optional integer ID
 * column and a JsonContent column holding the whole JSON text, then pass them to SQLiteHelper.
 * query maps the result columns back into JSON objects, and processShipments applies a batch of
 * insert, update and delete operations inside one transaction.
 */
package at.ondot.plugin.syncplugin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleHandler {
    private static final String TAG = "ModuleHandler";
    private static ModuleHandler instance = null;
    /**
     * Shared by every caller through the single instance; it stays null or closed if opening
     * failed, and openDB replaces it on reopen.
     */
    private static SQLiteDatabase moduleDb;

    /**
     * Only the first call runs the constructor, which opens the database; later calls check the
     * handle and reopen it, so a handle closed by close() is restored here. Because the method is
     * static synchronized, two threads cannot create two instances.
     */
    public synchronized static ModuleHandler getInstance() {
        if (instance == null) {
            instance = new ModuleHandler();
        } else {
            if (moduleDb == null || !moduleDb.isOpen()) {
                openDB();
            }
        }
        return instance;
    }

    /**
     * Leaves the singleton in place; the next getInstance call sees the closed handle and reopens
     * the database.
     */
    public synchronized void close() {
        try {
            if (moduleDb != null && moduleDb.isOpen()) {
                moduleDb.close();
            }
        } catch (SQLiteException e) {
            Logger.getInstance().w(TAG, "Could not close System Database", e);
        }
    }

    /**
     * Failures of the settings lookup or of the open are only logged, so callers get no exception
     * and moduleDb keeps its previous value (null on the first run).
     */
    private static void openDB() {
        String path = "";
        try {
            path = SettingsManager.getInstance().getPreferenceString("moduleDatabasePath");
            moduleDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            Logger.getInstance().d(TAG, "Successfully created DB " + path);

        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Could not open System Database \"" + path + "\"", e);
        }
    }

    private ModuleHandler() {
        openDB();
    }

    public synchronized void createNewTable(String createStatement) throws Exception {
        SQLiteHelper.createTable(moduleDb, createStatement);

        Logger.getInstance().d(TAG, "Successfully queried: " + createStatement);
    }

    /**
     * Writes the full JSON text, ID key included, to JsonContent. The ID column is set only when
     * the object has an ID key convertible to int, so an ID such as "abc" is silently left out of
     * the row.
     */
    public synchronized long insertRow(String tableName, JSONObject jsonRow) throws Exception {
        ContentValues cv = new ContentValues();

        try {
            if (jsonRow.has("ID")) {
                cv.put("ID", jsonRow.getInt("ID"));
            }
        } catch (JSONException ignored) {}

        cv.put("JsonContent", jsonRow.toString());

        return SQLiteHelper.insertData(moduleDb, tableName, cv);
    }

    /**
     * Uses the same column mapping as insertRow, but hands the values to
     * SQLiteHelper.insertOrReplaceData.
     */
    public synchronized long insertOrReplaceRow(String tableName, JSONObject jsonRow) throws Exception {
        ContentValues cv = new ContentValues();

        try {
            if (jsonRow.has("ID")) {
                cv.put("ID", jsonRow.getInt("ID"));
            }
        } catch (JSONException ignored) {}

        cv.put("JsonContent", jsonRow.toString());

        return SQLiteHelper.insertOrReplaceData(moduleDb, tableName, cv);
    }

    /**
     * jsonRow supplies the new values (its integer ID and its full JSON text); whereClause and
     * whereArgs select the rows to change.
     */
    public synchronized int updateEntry(String tableName, JSONObject jsonRow, String whereClause, JSONArray whereArgs) throws Exception {
        ContentValues cv = new ContentValues();

        try {
            if (jsonRow.has("ID")) {
                cv.put("ID", jsonRow.getInt("ID"));
            }
        } catch (JSONException ignored) {}

        cv.put("JsonContent", jsonRow.toString());

        // A null whereArgs array becomes a null argument list rather than an empty one.
        String[] args = getStringArray(whereArgs);

        return SQLiteHelper.updateData(moduleDb, tableName, cv, whereClause, args);
    }

    public synchronized void deleteEntry(String tableName, String whereClause, JSONArray whereArgs) throws Exception {
        String[] args = getStringArray(whereArgs);

        SQLiteHelper.deleteData(moduleDb, tableName, whereClause, args);
    }

    /**
     * Each result row is read by position: column 0 as an int stored under ID and column 1 as a
     * string under JsonContent, whatever columns cols names. The keys are therefore correct only
     * when the first two selected columns are ID and JsonContent. A row that fails to pack is
     * logged and skipped, no match yields an empty array, and the cursor is closed before
     * returning.
     */
    public JSONArray query(String tableName, JSONArray cols, String where, JSONArray args) throws Exception {
        synchronized(this) {
            JSONArray dataArray = new JSONArray();

            String[] columns = getStringArray(cols);
            String[] whereArgs = getStringArray(args);

            Cursor cur = SQLiteHelper.readData(moduleDb, tableName, columns, where, whereArgs, null, null);

            if(cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    JSONObject row = new JSONObject();

                    try {
                        if (cur.getColumnCount() > 0) {
                            row.put("ID", cur.getInt(0));
                        }
                        if (cur.getColumnCount() > 1) {
                            row.put("JsonContent", cur.getString(1));
                        }

                        dataArray.put(row);
                    } catch (JSONException e) {
                        Logger.getInstance().e(TAG, "Error packing return Value", e);
                    }
                }
            }
            if (cur != null) {
                cur.close();
            }

            return dataArray;
        }
    }

    /**
     * Converts each element to its string form with optString, e.g. [5, "a"] becomes {"5", "a"};
     * null input returns null.
     */
    private String[] getStringArray(JSONArray jArrayWhereArgs) {
        String[] result = null;

        if (jArrayWhereArgs != null) {
            result = new String[jArrayWhereArgs.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = jArrayWhereArgs.optString(i);
            }
        }

        return result;
    }

    /**
     * All rows go through one transaction, which is marked successful only after every shipment is
     * processed. Any exception therefore ends the transaction in the finally block without
     * success, and the whole batch is rolled back. Each ContentValues must hold an Operation and
     * an integer ID; if either is missing, the call throws and the batch is aborted.
     */
    public synchronized void processShipments(String tableName, ContentValues[] shipments) throws Exception {
        try {
            moduleDb.beginTransaction();

            for (int i = 0; i < shipments.length; i++) {
                String shipOp = shipments[i].getAsString("Operation");
                // The Operation value is lowercased to match the enum constants, e.g. "Insert"
                // becomes insert, and then removed so it is not written as a column.
                shipOp = shipOp.toLowerCase(Locale.GERMAN);
                shipments[i].remove("Operation");
                // A name other than insert, update or delete throws IllegalArgumentException,
                // which is caught below as a batch failure.
                Operation opType = Operation.valueOf(shipOp);
                int shipId = shipments[i].getAsInteger("ID");
                String[] whereArgs = {shipId + ""};
                switch (opType) {
                    case insert:
                        // An insert that breaks a constraint, such as an existing ID, falls back
                        // to updating the row with that ID.
                        try {
                            Logger.getInstance().d(TAG, "Inserting Shipment " + shipId);
                            SQLiteHelper.insertData(moduleDb, tableName, shipments[i]);
                        } catch (SQLiteConstraintException e) {
                            Logger.getInstance().d(TAG, "Could not insert Shipment " + shipId + ", trying to update it");
                            SQLiteHelper.updateData(moduleDb, tableName, shipments[i], "ID = ?", whereArgs);
                        }
                        break;
                    case update:
                        Logger.getInstance().d(TAG, "Updating Shipment " + shipId);
                        int numrowsaffected = SQLiteHelper.updateData(moduleDb, tableName, shipments[i], "ID = ?", whereArgs);
                        // Updating an ID that is not in the table is only logged and does not fail
                        // the batch.
                        if (numrowsaffected == 0) {
                            Logger.getInstance().w(TAG, "Shipment " + shipId + " update failed because it is not in the DB");
                        }
                        break;
                    case delete:
                        Logger.getInstance().d(TAG, "Deleting Shipment " + shipId);
                        SQLiteHelper.deleteData(moduleDb, tableName, "ID = ?", whereArgs);
                        break;
                    default:
                        throw new Exception("Unknown Operation: \"" + shipOp + "\"");
                }
            }
            moduleDb.setTransactionSuccessful();
        } catch (IllegalArgumentException e) {
            Logger.getInstance().e(TAG, "Operation Type not found", e);
            throw new Exception("Inserting Shipments failed");
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Could not insert Data", e);
            throw new Exception("Inserting Shipments failed");
        } catch (Throwable e) {
            throw new Exception("Inserting Shipments failed");
        } finally {
            moduleDb.endTransaction();
        }
    }

    /**
     * Returns false both when SQLiteHelper reports no match and when the check throws.
     */
    public boolean doesTableExist(String tableName) {
        boolean dataExists = false;
        try {
            dataExists = SQLiteHelper.typeExistsInDb(moduleDb, tableName, 0);
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Could not find out whether Module database exists", e);
        }

        return dataExists;
    }

    /**
     * Runs the same check as doesTableExist, but with mode 1 instead of 0; a thrown error also
     * yields false.
     */
    public boolean hasOneOrMoreElements(String tableName) {
        boolean hasEntries = false;
        try {
            hasEntries = SQLiteHelper.typeExistsInDb(moduleDb, tableName, 1);
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Could not fetch number of entries in Module database", e);
        }

        return hasEntries;
    }

}
