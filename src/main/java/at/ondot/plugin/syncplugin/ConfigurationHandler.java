/*
 * Lazy singleton over the system SQLite database, whose path comes from the "systemDatabasePath"
 * preference. Each row of the Configuration table holds an ID and a JsonContent string. The
 * methods read rows as JSON and insert, update or delete them by ID through SQLiteHelper.
 * getInstance reopens the static database handle when it is null or closed, so close() followed by
 * getInstance() gives a working handler again.
 */
package at.ondot.plugin.syncplugin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationHandler {

    private final static String TAG = ConfigurationHandler.class.getSimpleName();

    private static ConfigurationHandler instance;

    /**
     * The handle is static so openDB, itself static, can replace it while the single instance
     * stays the same.
     */
    private static SQLiteDatabase systemDb;


    private ConfigurationHandler() {
        openDB();
    }

    public static ConfigurationHandler getInstance() {
        if(instance == null) {
            instance = new ConfigurationHandler();
        }
        else {
            if(systemDb == null || !systemDb.isOpen()) {
                openDB();
            }
        }

        return instance;
    }


    /**
     * Opens the file read-write, creating it if missing, and then makes sure the Configuration
     * table exists. Errors are only logged; if opening fails, systemDb keeps its previous value,
     * and the failure shows up later in queries.
     */
    private static void openDB() {

        String path = "";
        try {
            path = SettingsManager.getInstance().getPreferenceString("systemDatabasePath");
            systemDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
            Logger.getInstance().d(TAG, "Successfully opened System DB " + path);

            SQLiteHelper.createTable(systemDb, SQLiteHelper.CREATE_TABLE_CONFIGURATION);
        }
        catch(Exception ex) {
            Logger.getInstance().e(TAG, "Could not open System Database: " + path, ex);
        }
    }

    public void close() {
        try {
            if (systemDb != null && systemDb.isOpen()) {
                systemDb.close();
            }
        }
        catch(SQLiteException ex) {
            Logger.getInstance().e(TAG, "Could not close System Database", ex);
        }
    }

    /**
     * Turning a module on first clears IsDefault on every other module that has it set. Example:
     * module 1 is default and module 2 is toggled, so 1 becomes false and then 2 becomes true.
     * Toggling 2 again only flips 2 to false and leaves no default. An unknown id throws
     * ConfigurationException, and a module JSON without IsDefault throws JSONException.
     */
    public void toggleModuleAsDefault(int configId) throws Exception {
        JSONObject oldConfig = getModuleConfigById(configId);
        boolean defaultBefore = oldConfig.getBoolean("IsDefault");

        if(!defaultBefore) {
            JSONArray modules = getModules();
            for(int i=0; i<modules.length(); i++) {
                JSONObject module = modules.getJSONObject(i);
                int id = module.getInt("ID");
                if(id != configId)  {
                    JSONObject moduleConfig = new JSONObject(module.getString("JsonContent"));
                    boolean isDefault = moduleConfig.getBoolean("IsDefault");
                    if(isDefault) {
                        moduleConfig.remove("IsDefault");
                        moduleConfig.put("IsDefault", false);
                        updateConfig(id, moduleConfig);
                    }
                }

            }
        }

        //change default value of this module
        oldConfig.remove("IsDefault");
        oldConfig.put("IsDefault", !defaultBefore);
        updateConfig(configId, oldConfig);
    }

    public JSONObject getModuleConfigById(int configId) throws Exception {
        JSONObject config  = null;
        String[] columns = {
                "ID",
                "JsonContent"
        };

        String whereClause = "ID = ?";

        String[] values = {
                configId + ""
        };

        // Only the first matching row is parsed, from column index 1 (JsonContent).
        Cursor cs = SQLiteHelper.readData(systemDb, "Configuration", columns, whereClause, values, null, null);

        if(cs != null && cs.getCount() > 0) {
            if(cs.moveToNext()) {
                config = new JSONObject(cs.getString(1));
            }
        }

        cs.close();

        if(config == null) {
            throw new ConfigurationException("Could not found a Config with ID " + configId + "!");
        }

        return config;
    }

    /**
     * Each row comes back as {"ID": int, "JsonContent": raw string}, and callers parse JsonContent
     * themselves. An empty table gives an empty array.
     */
    public JSONArray getModules() throws Exception {
        JSONArray res = new JSONArray();

        Cursor cs = SQLiteHelper.readData(systemDb, "Configuration", new String[]{"ID", "JsonContent"}, null, null, null, null);

        if(cs != null && cs.getCount() > 0) {
            while(cs.moveToNext()) {
                JSONObject mod = new JSONObject();
                mod.put("ID", cs.getInt(0));
                mod.put("JsonContent", cs.getString(1));
                res.put(mod);
            }
        }

        cs.close();

        return res;
    }

    public void updateConfig(int configId, JSONObject config) throws Exception {
        ContentValues values = new ContentValues();
        // The stored JSON is overwritten with the whole serialized object, so callers must pass
        // the complete config and not just changed fields.
        values.put("JsonContent", config.toString());

        String whereClause = "ID = ?";

        String[] whereArgs = {
                configId + ""
        };

        SQLiteHelper.updateData(systemDb, "Configuration", values, whereClause, whereArgs);
    }

    public boolean deleteModule(int configId) throws Exception {
        String whereClause = "ID = ?";

        String[] whereArgs = {
                configId + ""
        };

        int aRowAffected = SQLiteHelper.deleteData(systemDb, "Configuration", whereClause, whereArgs);

        // The result is true only when exactly one row was removed; an unknown id gives 0 rows and
        // false.
        return aRowAffected == 1;
    }

    public void insertConfig(JSONObject config) throws Exception {
        ContentValues values = new ContentValues();
        // Only JsonContent is written, so any ID field inside config does not set the row ID.
        values.put("JsonContent", config.toString());

        SQLiteHelper.insertData(systemDb, "Configuration", values);
    }
}
