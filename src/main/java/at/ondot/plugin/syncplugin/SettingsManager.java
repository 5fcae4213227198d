/*
 * Lazily created singleton over the app's private SharedPreferences file named by
 * SyncPlugin.SHARED_PREFS_NAME, with typed read and write methods. init must supply a Context
 * before getInstance is called, otherwise getInstance throws. Only the first context passed to
 * init is kept. The preferences handle is static and opened once in the constructor. Every write
 * commits synchronously, and every read falls back to a fixed default for an absent key.
 */
package at.ondot.plugin.syncplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Klasse für Einstellungs- und Konfigurationszugriffe und
 * -Persistierungen
 *
 */

public class SettingsManager {
    private static SettingsManager instance;
    private static SharedPreferences prefs;
    private static final String TAG = SettingsManager.class.getSimpleName();

    /**
     * Held statically for the life of the process; later init calls cannot replace it.
     */
    private static Context ctx;

    private SettingsManager() {

        try {
            // On failure the error goes to logcat and to the log file, the instance is still
            // created, and prefs stays null.
            prefs = ctx.getSharedPreferences(
                    SyncPlugin.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        } catch (Exception e) {
            Log.e(TAG, "Could not open Shared Preferences", e);
            Logger.logStringToFile("Could not open Shared Preferences", e);
        }
    }

    public static void init(Context context) {
        if (ctx == null) {
            ctx = context;
        }
    }

    /**
     * Throws when init has not supplied a context; the instance is built on the first successful
     * call and reused afterwards.
     */
    public static SettingsManager getInstance() throws Exception {
        if (ctx == null) {
            throw new Exception("Did not receive a context!");
        }
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    public void writePreferenceString(String key, String text) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, text);
        // commit writes to disk synchronously and blocks the calling thread until done; its
        // success flag is not checked.
        editor.commit();
    }

    public void removePreference(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    public String getPreferenceString(String key) {
        // An absent key yields the empty string.
        return getPreferenceString(key, "");
    }

    public String getPreferenceString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void writePreferenceInt(String key, int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, val);
        editor.commit();
    }

    public int getPreferenceInt(String key) {
        // Absent int, long and float keys read as 0 and absent booleans as false, so a missing key
        // cannot be told apart from a stored zero or false.
        return prefs.getInt(key, 0);
    }

    public void writePreferenceLong(String key, long val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, val);
        editor.commit();
    }

    public long getPreferenceLong(String key) {
        return prefs.getLong(key, 0);
    }

    public void writePreferenceBool(String key, boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, val);
        editor.commit();
    }

    public boolean getPreferenceBool(String key) {
        return prefs.getBoolean(key, false);
    }

    public void writePreferenceFloat(String key, float val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, val);
        editor.commit();
    }

    public float getPreferenceFloat(String key) {
        return prefs.getFloat(key, 0);
    }

    public void writePreferenceStringSet(String key, Set<String> values) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, values);
        editor.commit();
    }

    public Set<String> getPreferenceStringSet(String key) {
        // An absent key yields a fresh empty LinkedHashSet.
        return prefs.getStringSet(key, new LinkedHashSet<String>());
    }

    public Map<String, ?> getAllEntries() {
        // Returns every stored key with its value, whatever its type.
        return prefs.getAll();
    }

}
