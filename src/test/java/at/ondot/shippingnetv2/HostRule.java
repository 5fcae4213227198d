/*
 * Resets the plugins' static fields by reflection, then builds and starts MainActivity under
 * Robolectric and takes its CordovaWebView, through whose PluginManager tests reach the plugins.
 * execute wraps the arguments in a JSONArray and passes a Callback that queues each PluginResult.
 * next, ok and error drain that queue while running the main looper. query reads any SQLite file
 * back as strings for assertions.
 */
package at.ondot.shippingnetv2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the Cordova host app under Robolectric and hands out the plugins that Cordova created
 * from config.xml. The plugins' process-wide statics are cleared first, so no test depends on
 * another.
 */
public class HostRule extends ExternalResource {
    /**
     * Each row is a class name followed by its static fields; boolean fields are reset to false
     * and all others to null, so only booleans and reference types can be listed here.
     */
    private static final String[][] STATICS = {
            {"at.ondot.plugin.syncplugin.SettingsManager", "instance", "prefs", "ctx"},
            {"at.ondot.plugin.syncplugin.Logger", "instance", "logDb"},
            {"at.ondot.plugin.syncplugin.ConfigurationHandler", "instance", "systemDb"},
            {"at.ondot.plugin.syncplugin.ModuleHandler", "instance", "moduleDb"},
            {"at.ondot.plugin.syncplugin.GPSHandler", "instance", "gpsDb"},
            {"at.ondot.plugin.syncplugin.SyncPlugin", "openCallbackToApp"},
            {"at.ondot.plugin.m3scanner.BarcodeScanner", "hasInitialized"},
            {"at.ondot.plugin.zebraEmdk.ZebraEmdkPlugin", "ctx", "isConfigurableDevice"},
    };

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public CordovaWebView webView;

    @Override
    protected void before() throws Exception {
        // The reset runs before the activity is built, so plugins created during setup see cleared
        // singletons.
        for (String[] statics : STATICS) {
            Class<?> owner = Class.forName(statics[0]);
            for (int i = 1; i < statics.length; i++) {
                Field field = owner.getDeclaredField(statics[i]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
        // setup takes the activity through create, start and resume, where Cordova reads
        // config.xml and creates the plugins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // appView is a field of CordovaActivity read by reflection, so the tests get the same web
        // view the plugins were given.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
    }

    /** The rows of a query on a database file, their columns joined by "|". */
    public static List<String> query(String dbPath, String sql) {
        // Each call opens and closes its own read-only connection.
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every column is read as text, so integers come out as digits, and a NULL
                    // becomes the word null through StringBuilder.
                    row.append(i > 0 ? "|" : "").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    public <T extends CordovaPlugin> T plugin(String featureName) {
        // getPlugin creates the plugin on first use if Cordova has not already done so, and the
        // assertion fails the test on an unknown feature name.
        T plugin = (T) webView.getPluginManager().getPlugin(featureName);
        assertNotNull(featureName, plugin);
        return plugin;
    }

    /** Runs an action as Cordova's bridge does and returns its callback. */
    public Callback execute(String featureName, String action, Object... args) throws Exception {
        Callback callback = new Callback(webView);
        // The varargs become the JSONArray in order, as the bridge passes parsed arguments.
        plugin(featureName).execute(action, new JSONArray(args), callback);
        return callback;
    }

    /** A CallbackContext that records every result the plugin sends. */
    public static class Callback extends CallbackContext {
        /**
         * Results may arrive from Cordova's thread pool, so a thread-safe queue holds them until
         * next takes them.
         */
        private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        public Callback(CordovaWebView webView) {
            // Fixed callback ID; results never reach the web view, because sendPluginResult is
            // overridden.
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        /** The next result, waiting for Cordova's thread pool and running the main looper. */
        public PluginResult next() throws InterruptedException {
            // Up to 200 rounds of idling the main looper and waiting 50 ms, about ten seconds,
            // before failing with no result.
            for (int i = 0; i < 200; i++) {
                ShadowLooper.idleMainLooper();
                PluginResult result = results.poll(50, TimeUnit.MILLISECONDS);
                if (result != null) {
                    return result;
                }
            }
            throw new AssertionError("no result");
        }

        /** The next result's message, which must be OK. */
        public String ok() throws InterruptedException {
            PluginResult result = next();
            // getStatus returns an int, hence the comparison with the ordinal; the message is
            // shown if the assertion fails.
            assertTrue(result.getMessage(), result.getStatus() == PluginResult.Status.OK.ordinal());
            return result.getMessage();
        }

        /** The next result's message, which must be an error. */
        public String error() throws InterruptedException {
            PluginResult result = next();
            assertTrue(result.getMessage(), result.getStatus() == PluginResult.Status.ERROR.ordinal());
            return result.getMessage();
        }

        public boolean isEmpty() {
            // Idles the main looper first, so results posted to it are counted before the check.
            ShadowLooper.idleMainLooper();
            return results.isEmpty();
        }
    }
}
