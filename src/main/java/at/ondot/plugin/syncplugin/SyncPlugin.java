/*
 * Connects a Cordova web app to native Android work: directory setup, background replication,
 * logging, a per-module SQLite store, GPS tracking, ZIP package extraction, toasts and label
 * printing. The page calls execute with an action string, which is mapped onto the Action enum and
 * dispatched. Nearly every action runs on Cordova's thread pool, with toasts and cache clearing on
 * the UI thread, and answers through its own CallbackContext. Calls share state through
 * SettingsManager preferences: init stores basePath and the derived database paths, which
 * getFreeDiskSpace and initializeModuleDB read later. registerForUpdates keeps one callback open
 * in a static field, so notifyApp can push events to the page at any time.
 */
package at.ondot.plugin.syncplugin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova calls initialize, the lifecycle hooks and execute on this object. The hooks keep the
 * isAppInForeground preference current, and onDestroy closes the configuration, module and log
 * handlers.
 */
public class SyncPlugin extends CordovaPlugin {
    /**
     * Tag passed to both Log and Logger calls throughout the class.
     */
    public static final String TAG = SyncPlugin.class.getSimpleName();
    /**
     * Notification id cancelled by the removeNotification action; notifications posted under any
     * other id are not touched by it.
     */
    public static final int APPLICATION_ID = 3546841;
    public static final String SHARED_PREFS_NAME = "blablubb123";
    /**
     * File names appended to basePath during init to form the stored paths, e.g. basePath
     * "/sdcard/app/" gives "/sdcard/app/GPS.db".
     */
    public static final String GPS_DB = "GPS.db";
    public static final String SYSTEM_DB = "System.db";
    public static final String LOG_DB = "Log.db";
    public static final String LOGFILE = "Exceptions.csv";
    public static JSONObject currentPosition;

    /**
     * Static so that the static notifyApp can reach it. It holds the callback from the most recent
     * registerForUpdates call and is null until the first one.
     */
    private static CallbackContext openCallbackToApp;
    /**
     * Application context, set in initialize, used for services, broadcasts, system services and
     * the firstrun marker file.
     */
    private Context ctx;
    /**
     * Receiver used to start replication in processStart and to cancel it in stopService.
     */
    private ReplicationReceiver replication = new ReplicationReceiver();

    /**
     * Constant names must match the action strings sent by the page exactly, because execute maps
     * them with the case-sensitive Action.valueOf.
     */
    private enum Action {
        init, startService, stopService, registerForUpdates, confirm, logToDB, syncNow, removeNotification, getFreeDiskSpace, transferLog, clearCache, unzipPackage, showToast, printLabels,
        getModules, insertModule, updateModule, deleteModule, toggleModuleAsDefault,
        initializeModuleDB, createTable, insertEntry, updateEntries, getEntries, deleteEntries, closeModuleDB, insertOrReplaceEntry,
        startGps, stopGps, getCurrentPosition
    }

    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Log.d(TAG, "Cordova initializes Sync Plugin");

        // The application context is kept, so the field does not hold on to the activity itself.
        ctx = cordova.getActivity().getApplicationContext();
        // Initialised before any SettingsManager.getInstance call below and before those in the
        // lifecycle hooks.
        SettingsManager.init(ctx);

        // Status and navigation bar colours are set through reflection only from Lollipop (API 21)
        // upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColor();
        }

        try
        {
            // Marks the app as in the foreground; onResume and onPause keep the flag in step
            // afterwards. A failure is only logged, so plugin start-up continues.
            SettingsManager.getInstance().writePreferenceBool("isAppInForeground", true);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not set SharedPreferences", e);
        }
    }


    @Override
    public void onResume(boolean multitasking) {
        //User returns to the App
       try
       {
            // Restores the foreground flag that onPause cleared; errors are logged and swallowed.
            SettingsManager.getInstance().writePreferenceBool("isAppInForeground", true);
       }
       catch (Exception e)
       {
           Log.e(TAG, "Could not set SharedPreferences", e);
       }
    }

    @Override
    public void onPause(boolean multitasking) {
       try
       {
            // Cleared while the app is paused, so any code reading isAppInForeground sees the app
            // as in the background.
            SettingsManager.getInstance().writePreferenceBool("isAppInForeground", false);
       }
       catch (Exception e)
       {
           Log.e(TAG, "Could not set SharedPreferences", e);
       }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.w(TAG, "Sync Plugin OnDestroy Event - Closing DBs");
        // Closes the configuration, module and log handlers when the activity is destroyed.
        ConfigurationHandler.getInstance().close();
        ModuleHandler.getInstance().close();
        Logger.getInstance().close();
    }

    @Override
    public boolean execute(String rawAction, JSONArray args, CallbackContext callbackContext) {
        Action action;
        try {
            // An action string with no matching constant makes valueOf throw
            // IllegalArgumentException; the caller gets an error and false is returned, which
            // Cordova treats as an unhandled action.
            action = Action.valueOf(rawAction);
        } catch (IllegalArgumentException e) {
            Logger.getInstance().e(TAG, "Unknown command: \"" + rawAction + "\"", e);
            callbackContext.error("Unknown command: \"" + rawAction + "\"");
            return false;
        }

        // Known actions are dispatched; their results reach the page later through
        // callbackContext.
        return executeAndPossiblyThrow(action, args, callbackContext);
    }

    /**
     * Returns true once a known action has been scheduled, not when it has finished. Each Runnable
     * reports success or error itself; an exception thrown while scheduling is caught by the outer
     * handler and answered as an error object.
     */
    private boolean executeAndPossiblyThrow(Action action, final JSONArray args, final CallbackContext callbackContext) {
        try {
            switch (action) {
                case init:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                assertArgs(args);

                                String rawBasePath = args.getString(0);
                                rawBasePath = rawBasePath.replaceFirst("file://", "");

                                // Appended to the base path below to form the upload folder.
                                String rawUploadPath = args.getString(1);

                                boolean isFirstRun = false;

                                // Creates only the last path level; a failure is logged and init
                                // continues.
                                createDirectoryIfNotExists(rawBasePath);

                                try {
                                    // An empty .nomedia file makes Android's media scanner skip
                                    // this directory; failure to create it is only logged.
                                    File fout = new File(rawBasePath + File.separator + ".nomedia");
                                    fout.createNewFile();
                                } catch (Exception e) {
                                    Log.e(TAG, "Could not create .nomedia file in shippingNET base directory", e);
                                }

                                String uploadSubfolder = rawUploadPath;
                                // Forces a trailing slash, so "upload" and "upload/" both yield
                                // "upload/".
                                if (!uploadSubfolder.endsWith("/")) {
                                    uploadSubfolder = uploadSubfolder + "/";
                                }

                                SettingsManager.getInstance().writePreferenceString("basePath", rawBasePath);
                                // Stored as base path plus subfolder, e.g. "/sdcard/app/" +
                                // "upload/" = "/sdcard/app/upload/"; processLogTransfer reads this
                                // path later.
                                SettingsManager.getInstance().writePreferenceString("uploadFolderPath", rawBasePath + uploadSubfolder);

                                // Log, system and GPS database paths all derive from the same
                                // base; the Logger call below comes only after they are stored.
                                SettingsManager.getInstance().writePreferenceString("logfilePath", rawBasePath + LOGFILE);
                                SettingsManager.getInstance().writePreferenceString("logDatabasePath", rawBasePath + LOG_DB);
                                SettingsManager.getInstance().writePreferenceString("systemDatabasePath", rawBasePath + SYSTEM_DB);
                                SettingsManager.getInstance().writePreferenceString("gpsDatabasePath", rawBasePath + GPS_DB);

                                Logger.getInstance().d(TAG, "Sync Plugin initialized");

                                try
                                {
                                    // The firstrun marker lives in app-internal storage, separate
                                    // from the base directory. Its absence means first launch; it
                                    // is then created so later inits answer 0.
                                    File config = new File(ctx.getFilesDir(), "firstrun");

                                    if (!config.exists())
                                    {
                                        isFirstRun = true;

                                        config.createNewFile();

                                        Logger.getInstance().i(TAG, "App is used for the first time!");
                                    }
                                }
                                catch (Exception e)
                                {
                                    // If the check fails, isFirstRun stays false and init still
                                    // answers success.
                                    Log.e(TAG, "Could not create file within app internal storage", e);
                                }

                                // The flag is sent as the integer 1 or 0, not as a boolean.
                                callbackContext.success(isFirstRun == true ? 1 : 0);
                            } catch (Exception ex) {
                                // Any exception, including JSONException from a missing argument,
                                // becomes an error object built by createErrorCallback.
                                callbackContext.error(createErrorCallback(ex.getMessage(), ex));
                            }
                        }
                    });
                    break;
                case getFreeDiskSpace:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                // Uses the basePath written by init, so init must have run first.
                                // The free space is sent under the key DiskUsageInByte.
                                long diskUsageInByte = getDiskUsageInBytes(SettingsManager.getInstance().getPreferenceString("basePath"));

                                JSONObject stats = new JSONObject();
                                stats.put("DiskUsageInByte", diskUsageInByte);

                                callbackContext.success(stats);
                            } catch (Exception ex) {
                                callbackContext.error(createErrorCallback(ex.getMessage(), ex));
                            }
                        }
                    });
                    break;
                case startService:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                // assertArgs only checks that at least one argument exists;
                                // processStart reads and validates the rest.
                                assertArgs(args);

                                // processStart throws when the device or user id is invalid, which
                                // lands in the catch and is answered as an error instead of
                                // success.
                                processStart(args, callbackContext);

                                callbackContext.success();
                            } catch (Exception ex) {
                                callbackContext.error(createErrorCallback(ex.getMessage(), ex));
                            }
                        }
                    });
                    break;
                case transferLog:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                assertArgs(args);

                                // Stores the device id and web service path, writes the log file
                                // and uploads the upload folder before success is sent.
                                processLogTransfer(args, callbackContext);

                                callbackContext.success();
                            } catch (Exception ex) {
                                callbackContext.error(createErrorCallback(ex.getMessage(), ex));
                            }
                        }
                    });
                    break;
                case stopService:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                // The stopped flag is written before cancelling, so it stays set
                                // even when cancellation fails.
                                SettingsManager.getInstance().writePreferenceBool("isBackgroundServiceStopped", true);

                                // Session data is cleared only after the replication was
                                // cancelled; on failure deviceId, userId and the rest are kept and
                                // an error is returned.
                                final boolean success = replication.cancelReplication(ctx);

                                if (success) {
                                    // Resets ids to 0 and strings to empty; processStart rejects
                                    // these values (deviceId must be above 0, userId non-empty)
                                    // until a new start supplies real ones.
                                    SettingsManager.getInstance().writePreferenceInt("deviceId", 0);
                                    SettingsManager.getInstance().writePreferenceInt("transportId", 0);
                                    SettingsManager.getInstance().writePreferenceString("userId", "");
                                    SettingsManager.getInstance().writePreferenceString("sessionId", "");
                                    SettingsManager.getInstance().writePreferenceString("webServiceBasePath", "");

                                    // Also clears every pending-notification preference.
                                    removeAllNotifications();

                                    callbackContext.success();
                                } else {
                                    callbackContext.error("Background Service Task could not be stopped");
                                }
                            } catch (Exception ex) {
                                callbackContext.error(createErrorCallback(ex.getMessage(), ex));
                            }
                        }
                    });
                    break;
                case registerForUpdates:
                    Logger.getInstance().d(TAG, "Registering for Updates...");
                    // Replaces any earlier registered callback; only the latest one receives
                    // notifyApp events.
                    openCallbackToApp = callbackContext;

                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                    // keepCallback leaves the callback open after this first OK result, so the
                    // same context can deliver further results later.
                    pluginResult.setKeepCallback(true);

                    callbackContext.sendPluginResult(pluginResult);
                    break;
                case confirm:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                // A mismatched confirmation is only logged, never answered as an
                                // error; the page gets success unless reading the argument or
                                // preferences throws.
                                processAppResponse(args, callbackContext);
                                callbackContext.success();
                            } catch (Exception ex) {
                                callbackContext.error(createErrorCallback(ex.getMessage(), ex));
                            }
                        }
                    });
                    break;
                case syncNow:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                // An explicit broadcast to ReplicationReceiver triggers a
                                // replication run at once; success means only that the broadcast
                                // was sent.
                                Intent syncIntent = new Intent(ctx, ReplicationReceiver.class);
                                ctx.sendBroadcast(syncIntent);

                                callbackContext.success();
                            } catch (Exception ex) {
                                callbackContext.error(createErrorCallback(ex.getMessage(), ex));
                            }
                        }
                    });
                    break;
                case removeNotification:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                                // Cancels only the notification posted under APPLICATION_ID; the
                                // openNotification preferences stay, unlike in
                                // removeAllNotifications.
                                mNotificationManager.cancel(APPLICATION_ID);

                                callbackContext.success();
                            } catch (Exception ex) {
                                callbackContext.error(createErrorCallback(ex.getMessage(), ex));
                            }
                        }
                    });
                    break;
                case logToDB:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                assertArgs(args);

                                // processLog swallows JSON errors itself, so a malformed entry
                                // still gets success; only other failures reach the catch.
                                processLog(args, callbackContext);

                                callbackContext.success();
                            } catch (Exception e) {
                                // Besides the error reply, the failure goes to the Android log and
                                // through Logger.logStringToFile.
                                Log.e("Log Thread", "Error in Logthread", e);
                                Logger.logStringToFile("Error in Logthread", e);
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case clearCache:
                    // Runs on the UI thread because processClearCache calls WebView.clearCache,
                    // and WebView methods must be called on the thread that owns the view.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try
                            {
                                processClearCache(callbackContext);

                                callbackContext.success();
                            }
                            catch (Exception e)
                            {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case unzipPackage:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            // processUnzipPackage sends its own progress, success and error
                            // results, so this Runnable adds none.
                            processUnzipPackage(args, callbackContext);
                        }
                    });
                    break;
                case showToast:
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try
                            {
                                // Expects the message text and a duration; an empty message or any
                                // duration other than Toast.LENGTH_SHORT or LENGTH_LONG shows
                                // nothing but still answers success.
                                String message = args.getString(0);
                                int duration = args.getInt(1);

                                if (message != null && !"".equals(message))
                                    if (duration == Toast.LENGTH_SHORT || duration == Toast.LENGTH_LONG) Toast.makeText(cordova.getActivity(), message, duration).show();

                                callbackContext.success();
                            }
                            catch (Exception e)
                            {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case printLabels:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                // Arguments are a printer object with IPAddress and Port, an array
                                // of label strings, a copy count and the interleave flag; see
                                // processPrint.
                                assertArgs(args);

                                processPrint(args, callbackContext);

                                callbackContext.success();
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case getModules:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                // Returns the module list from ConfigurationHandler as a JSON
                                // array.
                                JSONArray results = ConfigurationHandler.getInstance().getModules();

                                callbackContext.success(results);
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case insertModule:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                assertArgs(args);

                                // The module is passed as one JSON object at index 0.
                                JSONObject module = args.getJSONObject(0);

                                ConfigurationHandler.getInstance().insertConfig(module);

                                callbackContext.success();
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case updateModule:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                assertArgs(args);

                                // Index 0 is the module id, index 1 the new module object.
                                int id = args.getInt(0);

                                JSONObject module = args.getJSONObject(1);

                                ConfigurationHandler.getInstance().updateConfig(id, module);

                                callbackContext.success();
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case deleteModule:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                assertArgs(args);

                                int id = args.getInt(0);

                                // Index 0 is the id of the module to delete.
                                ConfigurationHandler.getInstance().deleteModule(id);

                                callbackContext.success();
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case toggleModuleAsDefault:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                assertArgs(args);

                                int id = args.getInt(0);

                                // Index 0 is the id of the module whose default flag is toggled.
                                ConfigurationHandler.getInstance().toggleModuleAsDefault(id);

                                callbackContext.success();
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case initializeModuleDB:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                assertArgs(args);

                                // Argument 0 is the client id and 1 the module id; together they
                                // select the module database file.
                                processInitModuleDB(args, callbackContext);

                                callbackContext.success();
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case closeModuleDB:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                // Closes the module database; the table actions call
                                // ModuleHandler.getInstance again afterwards.
                                ModuleHandler.getInstance().close();

                                callbackContext.success();
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case createTable:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                assertArgs(args);

                                // The CREATE statement text at index 0 is passed as given to
                                // ModuleHandler.
                                String createStatement = args.getString(0);

                                ModuleHandler.getInstance().createNewTable(createStatement);

                                callbackContext.success();
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case getEntries:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                assertArgs(args);

                                // Arguments are the table name, the column list and optionally a
                                // where-column with its parameters; see processGetRows.
                                JSONArray rows = processGetRows(args, callbackContext);

                                callbackContext.success(rows);
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case insertEntry:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                assertArgs(args);

                                String tableName = args.getString(0);

                                // Index 0 names the table, index 1 holds the row object to insert.
                                JSONObject row = args.getJSONObject(1);

                                ModuleHandler.getInstance().insertRow(tableName, row);

                                callbackContext.success();
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case updateEntries:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                assertArgs(args);

                                processUpdateRow(args, callbackContext);

                                callbackContext.success();
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case deleteEntries:
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                assertArgs(args);

                                processDeleteRow(args, callbackContext);

                                callbackContext.success();
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case insertOrReplaceEntry:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                assertArgs(args);

                                // With any argument count other than two nothing is written, yet
                                // success is still sent.
                                if (args.length() == 2) {
                                    String tableName = args.getString(0);

                                    JSONObject row = args.getJSONObject(1);

                                    ModuleHandler.getInstance().insertOrReplaceRow(tableName, row);
                                }

                                callbackContext.success();
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case startGps:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                assertArgs(args);

                                // No success call here: processStartGps answers success itself
                                // once the service has started, and a disabled GPS provider raises
                                // GpsNotEnabledException, answered as an error.
                                processStartGps(args, callbackContext);
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case stopGps:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                // Stops the location service, clears IsGPSActive, then deletes
                                // stored GPS entries if any exist.
                                ctx.stopService(new Intent(ctx, LocationService.class));
                                Logger.getInstance().d(TAG, "Successfully de-registered GPS Service");
                                SettingsManager.getInstance().writePreferenceBool("IsGPSActive", false);
                                if (GPSHandler.getInstance().entryExists()) {
                                    GPSHandler.getInstance().deleteAllGpsEntries();
                                }

                                callbackContext.success();
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                case getCurrentPosition:
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                // Reads the position from GPSHandler; the local variable shadows
                                // the static field of the same name, which this action leaves
                                // unchanged.
                                JSONObject currentPosition = GPSHandler.getInstance().getCurrentPosition();

                                callbackContext.success(currentPosition);
                            } catch (Exception e) {
                                callbackContext.error(createErrorCallback(e.getMessage(), e));
                            }
                        }
                    });
                    break;
                default:
                    // Reached only for a constant in Action that has no case above; answers an
                    // error and returns false.
                    callbackContext.error("Unknown command: \"" + action + "\"!");
                    return false;
            }
        } catch (Exception ex) {
            // Catches failures while scheduling the work, such as a thread pool refusing the task;
            // true is still returned afterwards.
            callbackContext.error(createErrorCallback(ex.getMessage(), ex));
        }

        return true;
    }

    /**
     * Returns the bytes still available to the app on the filesystem holding path, computed as
     * block size times free block count.
     */
    public static long getDiskUsageInBytes(String path) throws Exception {
        StatFs stat = new StatFs(path);
        // The product is taken in long. For example, 4096 bytes times 1,000,000 blocks is
        // 4,096,000,000, which would overflow an int.
        return (long) stat.getBlockSize() * stat.getAvailableBlocks();
    }

    /**
     * Deletes all files below a directory recursively; the directories themselves are kept.
     *
     * @param dir Directory to clear
     */
    public static void deleteDirRecursive(File dir) {
        deleteDirRecursive(dir, false, null);
    }

    /**
     * Deletes all files below a directory recursively, skipping entries the filter rejects;
     * the directories themselves are kept.
     *
     * @param dir Directory to clear
     */
    public static void deleteDirRecursive(File dir, boolean recursive, FilenameFilter filter) {
        // A file is deleted, a directory has its filtered children visited, and null or missing
        // paths do nothing.
        if (dir != null && dir.isDirectory()) {
            // The filter applies at every level, so rejected entries, and everything under a
            // rejected directory, stay in place; directories themselves are never deleted.
            String[] children = dir.list(filter);
            for (int i = 0; i < children.length; i++) {
                deleteDirRecursive(new File(dir, children[i]), true, filter);
            }
        } else if (dir != null && dir.isFile()) {
            dir.delete();
        }
    }

    /**
     * Clears the WebView cache including its disk files, then deletes every file below the
     * activity's cache directory.
     */
    private void processClearCache(CallbackContext callbackContext) throws Exception {
        webView.clearCache(true);
        File toBeDeleted = cordova.getActivity().getCacheDir();

        if (toBeDeleted != null && toBeDeleted.isDirectory()) {
            deleteDirRecursive(toBeDeleted);
        }
    }

    private void processUnzipPackage(JSONArray args, CallbackContext callbackContext) {
        String rawFilePath;
        String rawTargetDirPath;
        FilterInputStream bis = null;
        ZipInputStream zis = null;
        // 32 KB copy buffer reused for every entry through writeToFile.
        byte[] buffer = new byte[32768];
        int count = 0;
        boolean reportProgressEvents;
        boolean indexExists = false;

        try {
            rawFilePath = args.getString(0);
            rawFilePath = rawFilePath.replaceFirst("file://", "");

            rawTargetDirPath = args.getString(1);
            rawTargetDirPath = rawTargetDirPath.replaceFirst("file://", "");

            // optBoolean yields false when index 2 is missing, so progress events are sent only on
            // request.
            reportProgressEvents = args.optBoolean(2);
            File input = new File(rawFilePath);
            // BufferedInputStream supports mark and reset, needed to peek at the header and rewind
            // before ZipInputStream reads it.
            bis = new BufferedInputStream(new FileInputStream(input));

            //Usual magic number of a ZIP File: 0x04034b50
            bis.mark(10);
            // Assembles the first four bytes little-endian, the order in which the ZIP
            // local-header signature is stored: bytes 50 4B 03 04 give 0x04034b50. A file shorter
            // than four bytes yields -1 reads, never matches, and is answered with "No ZIP header
            // found".
            int magic = bis.read() | (bis.read() << 8) | (bis.read() << 16) | (bis.read() << 24);
            // Rewinds to byte 0 so ZipInputStream sees the complete first header.
            bis.reset();

            if (magic == 0x04034b50) {
                zis = new ZipInputStream(bis);

                //Initialize progress event
                ProgressEvent pe = new ProgressEvent();
                // Progress total is the archive's size on disk; loaded grows by each entry's
                // compressed size.
                pe.setTotal(input.length());

                ZipEntry ze = zis.getNextEntry();
                File target;
                String fileName;
                File targetDir = new File(rawTargetDirPath);

                //Before unzipping the package, delete old package
                if (ze != null) deleteDirRecursive(new File(rawTargetDirPath), false, new ExcludeDatabaseFiles());

                while (ze != null) {
                    fileName = ze.getName();
                    // Built by concatenation, so the target directory argument needs a trailing
                    // separator, e.g. "/sdcard/app/" + "www/a.js".
                    target = new File(rawTargetDirPath + fileName);

                    // Each entry is checked before it is written; one resolving outside the
                    // target, e.g. "../x", aborts the extraction with an IOException, and files
                    // extracted before it remain.
                    if (!isInsideDirectory(targetDir, target)) {
                        throw new IOException("Entry is outside of the target directory: " + fileName);
                    }

                    if (ze.isDirectory()) {
                        // Directory entries only create folders and are not counted.
                        target.mkdirs();
                    } else {
                        if (!indexExists) {
                            // Once found the flag stays true. The full entry name is compared,
                            // ignoring case, so only an index.html at the archive root counts.
                            indexExists = "index.html".equalsIgnoreCase(fileName);
                        }

                        // Parent folders are created here because an archive may list a file
                        // without a preceding directory entry.
                        target.getParentFile().mkdirs();
                        count++;

                        // An existing file is overwritten; a new one is created first and written
                        // only when creation succeeds.
                        if (target.exists()) {
                            writeToFile(target, buffer, zis);
                        } else {
                            if (target.createNewFile()) {
                                writeToFile(target, buffer, zis);
                            }
                        }
                    }

                    // Added after the entry's data has been read by writeToFile.
                    pe.addLoaded(ze.getCompressedSize());

                    if (reportProgressEvents) {
                        updateProgress(callbackContext, pe);
                    }

                    zis.closeEntry();
                    ze = zis.getNextEntry();
                }

                // Forces loaded to equal total, because the summed compressed sizes leave out the
                // headers and stay below the file size.
                pe.setLoaded(pe.getTotal());

                if (reportProgressEvents) {
                    updateProgress(callbackContext, pe);
                }

                //Report error when no index.html file was found
                if (!indexExists) {
                    // The files are already extracted at this point; the error only reports the
                    // missing index.
                    callbackContext.error("No index file found");
                    return;
                }
            } else {
                callbackContext.error("No ZIP header found");
                return;
            }

            Log.i(TAG, "Successfully unzipped " + count + " files, index file extsists: " + indexExists);
            callbackContext.success(count);
        } catch (Exception ex) {
            callbackContext.error(createErrorCallback(ex.getMessage(), ex));
        } finally {
            // Closing the ZipInputStream also closes bis beneath it; the second close is then a
            // no-op.
            if (zis != null) try {
                zis.close();
            } catch (IOException e) {
            }
            if (bis != null) try {
                bis.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The base gets a trailing
     * separator before the prefix test, so "/data/app2/x" is not taken as lying inside
     * "/data/app".
     */
    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    private void writeToFile(File target, byte[] buffer, ZipInputStream zis) throws Exception {
        int count;
        try (FileOutputStream fos = new FileOutputStream(target)) {
            // ZipInputStream.read returns -1 at the end of the current entry, not of the archive,
            // so this loop copies exactly one entry.
            while ((count = zis.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
        }
    }

    private void updateProgress(CallbackContext callbackContext, ProgressEvent pe) throws JSONException {
        // Each progress result keeps the callback open; the final success or error in
        // processUnzipPackage closes it.
        PluginResult progressResult = new PluginResult(PluginResult.Status.OK, pe.toJSONObject());
        progressResult.setKeepCallback(true);
        callbackContext.sendPluginResult(progressResult);
    }

    private void processInitModuleDB(JSONArray param, CallbackContext callbackContext) throws Exception {
        int clientId = param.getInt(0);
        String activeModuleID = param.getString(1);

        // The literal text undefined is rejected as a module id.
        if (activeModuleID.equals("undefined")) throw new SyncPluginException("ModuleID is undefined!");

        Logger.getInstance().d(TAG, "Initializing ModuleDB, got clientId = " + clientId + " and moduleId = " + activeModuleID);

        // clientId is stored before validation, so a call rejected below still overwrites it.
        SettingsManager.getInstance().writePreferenceInt("clientId", clientId);

        String basePath = SettingsManager.getInstance().getPreferenceString("basePath");
        String moduleDbPath;

        // A clientId of 0 or below, or an empty module id, throws without writing
        // moduleDatabasePath.
        if (clientId > 0 && !activeModuleID.isEmpty()) {
            // E.g. basePath "/sdcard/app/", module "orders" and clientId 7 give
            // "/sdcard/app/orders7/7.db".
            moduleDbPath = basePath + activeModuleID + clientId + "/" + clientId + ".db";
            SettingsManager.getInstance().writePreferenceString("moduleDatabasePath", moduleDbPath);
        } else {
            throw new SyncPluginException("Module Database Path incomplete: Missing Module ID");
        }

        // The result is discarded; the call comes only after moduleDatabasePath has been written.
        ModuleHandler.getInstance();
    }

    /**
     * Arguments are the table, the update object, and optionally a where-column at index 2 with
     * its parameter array at index 3.
     */
    private void processUpdateRow(JSONArray param, CallbackContext callbackContext) throws Exception {
        String tableName = param.getString(0);

        if (tableName.equals("undefined")) throw new SyncPluginException("Table name is undefined!");

        JSONObject updateData = param.getJSONObject(1);

        //new parameters
        String columnName = null;
        JSONArray queryParams = null;

        //determine wether new parameters were sent
        if (!param.isNull(2) && !param.isNull(3)) {
            if (param.get(2) instanceof String && param.getString(2).length() > 0 && param.get(3) instanceof JSONArray) {
                columnName = param.getString(2);
                queryParams = param.getJSONArray(3);
            } else {
                throw new SyncPluginException("Incorrect Syntax");
            }
        }

        ModuleHandler.getInstance().updateEntry(tableName, updateData, columnName, queryParams);
    }

    /**
     * Same argument pattern as processUpdateRow with the column list at index 1; returns the rows
     * ModuleHandler.query finds.
     */
    private JSONArray processGetRows(JSONArray param, CallbackContext callbackContext) throws Exception {
        String tableName = param.getString(0);

        if (tableName.equals("undefined")) throw new SyncPluginException("Table name is undefined!");

        JSONArray columns = param.getJSONArray(1);

        //new parameters
        String columnName = null;
        JSONArray queryParams = null;

        //determine wether new parameters were sent
        if (!param.isNull(2) && !param.isNull(3)) {
            if (param.get(2) instanceof String && param.getString(2).length() > 0 && param.get(3) instanceof JSONArray) {
                columnName = param.getString(2);
                queryParams = param.getJSONArray(3);
            } else {
                throw new SyncPluginException("Incorrect Syntax");
            }
        }

        return ModuleHandler.getInstance().query(tableName, columns, columnName, queryParams);
    }

    private void processDeleteRow(JSONArray param, CallbackContext callbackContext) throws Exception {
        String tableName = param.getString(0);

        if (tableName.equals("undefined")) throw new SyncPluginException("Table name is undefined!");

        //new parameters
        String columnName = null;
        JSONArray queryParams = null;

        //determine wether new parameters were sent
        if (!param.isNull(1) && !param.isNull(2)) {
            if (param.get(1) instanceof String && param.getString(1).length() > 0 && param.get(2) instanceof JSONArray) {
                columnName = param.getString(1);
                queryParams = param.getJSONArray(2);
            } else {
                throw new SyncPluginException("Incorrect Syntax");
            }
        }

        ModuleHandler.getInstance().deleteEntry(tableName, columnName, queryParams);
    }

    /**
     * Builds an object with type, message, id and arg and pushes it on the callback saved by
     * registerForUpdates; id is added only when above 0. Returns true once sent, false when no
     * page has registered or building or sending fails.
     */
    public static boolean notifyApp(String type, String message, int id, JSONObject arg) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", type);
            obj.put("message", message);
            if (id > 0) obj.put("id", id);
            obj.put("arg", arg);

            PluginResult dataResult = new PluginResult(PluginResult.Status.OK, obj);
            // keepCallback leaves the registered callback usable for the next notification.
            dataResult.setKeepCallback(true);

            if (SyncPlugin.openCallbackToApp != null) {
                SyncPlugin.openCallbackToApp.sendPluginResult(dataResult);
                Logger.getInstance().d(TAG, "Notifying App! Type = " + type + ";Message = " + message);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.getInstance().d(TAG, "Sending callback notification failed", e);
            return false;
        }
    }

    /**
     * Arguments are the device id, the web service base path and the log level to transfer.
     */
    private void processLogTransfer(JSONArray param, CallbackContext callbackContext) throws Exception {
        int deviceId = param.getInt(0);
        String webServiceBasePath = param.getString(1);
        int loglevel = param.getInt(2);

        //Write parameters to shared preferences
        SettingsManager.getInstance().writePreferenceInt("deviceId", deviceId);
        SettingsManager.getInstance().writePreferenceString("webServiceBasePath", webServiceBasePath);

        Logger.getInstance().d(TAG, "Writing params to SharedPreferences: DeviceID=" + deviceId + "; webServiceBasePath = " + webServiceBasePath + "; loglevelToTransfer = " + loglevel);

        // The log is written to file first, then the contents of the upload folder are sent to the
        // web service.
        ReplicationHelper.writeLogToFile(loglevel);

        String uploadFolder = SettingsManager.getInstance().getPreferenceString("uploadFolderPath");

        ReplicationService.uploadBinaryFiles(uploadFolder, webServiceBasePath);
    }

    /**
     * Accepts either one settings object at index 0 or the older positional array, writes every
     * value to preferences, and then starts replication.
     */
    private void processStart(JSONArray param, CallbackContext callbackContext) throws Exception {
        Logger.getInstance().i(TAG, "Starting Background Service");

        //Variable declaration
        int deviceId;
        String userId;
        String sessionId;
        String webServiceBasePath;
        int loglevelToTransfer;
        long loglevelMaxSize;
        long backgroundServiceInterval = 0;
        String loginType = "driver";
        boolean catLogEnabled = false;

        //Support backwards compatibility, extract parameters if passed to the service in array instead of object:
        JSONObject jsonObject = param.optJSONObject(0);
        // Object form: Interval defaults to 90000 ms and CatlogEnabled to false when absent; every
        // other key is required, and a missing one throws JSONException.
        if (jsonObject != null) {
            deviceId = jsonObject.getInt("DeviceID");
            userId = jsonObject.getString("UserID");
            sessionId = jsonObject.getString("SessionID");
            webServiceBasePath = jsonObject.getString("WebserviceBasePath");
            loglevelToTransfer = jsonObject.getInt("LoglevelToTransfer");
            loglevelMaxSize = jsonObject.getLong("LoglevelMaxSize");
            loginType = jsonObject.getString("LoginType");
            backgroundServiceInterval = jsonObject.optLong("Interval", 90000);
            catLogEnabled = jsonObject.optBoolean("CatlogEnabled");
        } else {
            deviceId = param.getInt(0);
            userId = param.getString(1);
            sessionId = param.getString(2);
            webServiceBasePath = param.getString(3);
            loglevelToTransfer = param.getInt(4);
            // Index 5 may arrive as an Integer or a Long depending on its size, so both are read
            // into the long.
            if (param.get(5) instanceof Integer) {
                loglevelMaxSize = param.getInt(5);
            } else {
                loglevelMaxSize = param.getLong(5);
            }

            //index 6 is interval, optional parameter
            if (!param.isNull(6) && param.get(6) instanceof Long) {
                backgroundServiceInterval = param.optLong(6, 90000);
            } else if (!param.isNull(6) && param.get(6) instanceof Integer) {
                backgroundServiceInterval = param.optInt(6, 90000);
            }

            //index 7 is Catlog enabled switch, optional parameter
            if (!param.isNull(7) && param.get(7) instanceof Boolean) {
                catLogEnabled = param.getBoolean(7);
            }
        }

        Logger.getInstance().d(TAG, "Writing params to SharedPreferences: DeviceID=" + deviceId + "; UserID=" + userId + "; SessionID = " + sessionId + "; webServiceBasePath = " + webServiceBasePath + "; loglevelToTransfer = " + loglevelToTransfer + "; loglevelMaxSize = " + loglevelMaxSize + "; backgroundServiceInterval = " + backgroundServiceInterval + " ms; loginType = " + loginType);

        if (catLogEnabled) {
            Logger.getInstance().i(TAG, "Activating Catlog reader");
        }

        //Write parameters to shared preferences
        SettingsManager.getInstance().writePreferenceInt("deviceId", deviceId);

        SettingsManager.getInstance().writePreferenceString("userId", userId);
        SettingsManager.getInstance().writePreferenceString("sessionId", sessionId);
        SettingsManager.getInstance().writePreferenceString("webServiceBasePath", webServiceBasePath);

        SettingsManager.getInstance().writePreferenceInt("loglevelToTransfer", loglevelToTransfer);
        SettingsManager.getInstance().writePreferenceLong("loglevelMaxSize", loglevelMaxSize);

        //Reset Pause Parameter
        SettingsManager.getInstance().writePreferenceBool("isBackgroundServiceStopped", false);

        //Write interval into SharedPreferences
        SettingsManager.getInstance().writePreferenceLong("repeatInterval", backgroundServiceInterval);

        SettingsManager.getInstance().writePreferenceString("loginType", loginType);

        // Clears the last replication error, so a failure from before this start is no longer
        // reported.
        SettingsManager.getInstance().removePreference("LastReplicationError");

        //Register/De-register Catlog reader
        Logger.getInstance().setOutputLog(!catLogEnabled);
        SettingsManager.getInstance().writePreferenceBool("catLogEnabled", catLogEnabled);

        // Every preference above is written before this check, so an invalid call still replaces
        // the stored session and then throws.
        if (deviceId > 0 && !userId.isEmpty()) {
            replication.startReplication(ctx);
        } else {
            throw new SyncPluginException("Did not receive valid DeviceID, UserID or BasePath!");
        }
    }

    /**
     * Decodes interval and accuracy from one number, writes GPSAccuracy, starts LocationService in
     * the foreground with the interval, and answers success.
     */
    private void processStartGps(JSONArray param, CallbackContext callbackContext) throws Exception {
        //default location update interval in ms and accuracy in m
        long locationManagerInterval = 4000;
        float accuracy = 15f;

        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        //Check whether GPS Provider is enabled
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            //the integer part carries the interval in ms, the first two decimals the accuracy in m
            double requested = param.optDouble(0, -1);

            // A missing or negative value falls back to 15, which decodes to interval 15 (below
            // 1000, so 4000 ms stays) and accuracy 0 (out of range, so 15 m stays).
            if (requested < 0) {
                Logger.getInstance().w(TAG, "Did not receive value for Accuracy, setting to default");
                requested = 15f;
            }

            int requestedInterval = (int) requested;

            // E.g. 5000.15 gives interval 5000 and a decimal part of about 15.0.
            double decimalPart = (requested - requestedInterval) * 100;

            // Rounded, as 5000.15 is stored as 5000.1499...
            int requestedAccuracy = (int) Math.round(decimalPart);

            // Only 4 to 99 m replace the default 15 m; e.g. 5000.02 decodes to 2 and keeps 15.
            if (requestedAccuracy < 100 && requestedAccuracy > 3) {
                accuracy = requestedAccuracy;
            }

            // Only 1000 ms or more replaces the default 4000 ms.
            if (requestedInterval > 999) {
                locationManagerInterval = requestedInterval;
            }
        } else {
            // With the GPS provider off, nothing is written or started.
            throw new GpsNotEnabledException("GPS");
        }

        SettingsManager.getInstance().writePreferenceFloat("GPSAccuracy", accuracy);

        //Create intent with parameter
        Intent locationService = new Intent(ctx, LocationService.class);
        // Only the interval travels in the intent; the accuracy reaches the service side through
        // the GPSAccuracy preference.
        locationService.putExtra(LocationService.LOCATION_MANAGER_INTERVAL, locationManagerInterval);

        //Register the GPS Service
        ContextCompat.startForegroundService(ctx, locationService);

        Logger.getInstance().d(TAG, "Successfully registered GPS Service, using params: Interval=" + locationManagerInterval + "ms and Accuracy = " + accuracy + "m");
        SettingsManager.getInstance().writePreferenceBool("IsGPSActive", true);

        callbackContext.success();
    }

    private void processAppResponse(JSONArray param, CallbackContext callbackContext) throws Exception {
        // Argument 0 is the notification type the page confirms.
        String confirmedType = param.getString(0);

        boolean isTimeout = SettingsManager.getInstance().getPreferenceBool("openNotificationTimeout");

        // openNotificationTimeout marks a notification still awaiting confirmation; when it is
        // unset the confirmation is only logged.
        if (isTimeout) {
            String expectedType = SettingsManager.getInstance().getPreferenceString("openNotificationType");

            // A matching type, case ignored, clears all pending-notification preferences; a
            // different type leaves them in place.
            if (expectedType.equalsIgnoreCase(confirmedType)) {
                removeAllNotifications();
                Logger.getInstance().d(TAG, "App confirms " + confirmedType + " Notification");
            } else {
                Logger.getInstance().d(TAG, "App confirms " + confirmedType + ", but " + expectedType + " was expected!");
            }
        } else {
            Logger.getInstance().d(TAG, "App confirms something that has already been confirmed");
        }
    }

    /**
     * Removes the fixed openNotification keys, then every key beginning with openNotificationArg_,
     * so per-argument entries of any count are removed too.
     */
    public static void removeAllNotifications() throws Exception {
        SettingsManager.getInstance().removePreference("openNotificationTimeout");

        SettingsManager.getInstance().removePreference("openNotificationType");
        SettingsManager.getInstance().removePreference("openNotificationTitle");
        SettingsManager.getInstance().removePreference("openNotificationMessage");
        SettingsManager.getInstance().removePreference("openNotificationId");
        SettingsManager.getInstance().removePreference("openNotificationArg");

        Map<String, ? extends Object> allEntries = SettingsManager.getInstance().getAllEntries();

        for (Map.Entry<String, ? extends Object> entry : allEntries.entrySet()) {
            if (entry.getKey().startsWith("openNotificationArg_")) {
                SettingsManager.getInstance().removePreference(entry.getKey());
            }
        }
    }

    /**
     * Null in gives null out; otherwise each element is converted with optString into an array of
     * the same length.
     */
    private String[] getStringArray(JSONArray json) {
        String[] array = null;

        if (json != null) {
            int len = json.length();
            array = new String[len];
            for (int i = 0; i < len; i++)
                array[i] = json.optString(i);
        }

        return array;
    }

    /**
     * Reads the printer object (IPAddress, Port), the label strings, the copy count and the
     * interleave flag, then sends them with up to 4 attempts; a failure is written to the log file
     * and rethrown.
     */
    @Deprecated
    private void processPrint(JSONArray param, CallbackContext callbackContext) throws Exception {
        try {
            JSONObject jsonObject = param.getJSONObject(0);

            String[] printData = getStringArray(param.getJSONArray(1));
            int numOfCopies = param.getInt(2);
            boolean isInterleaved = param.getBoolean(3);

            String printerIPAddress = jsonObject.getString("IPAddress");
            int printerPort = jsonObject.getInt("Port");

            //Open a TCP stream to the IPAddress and Port
            print(printerIPAddress, printerPort, printData, 4, numOfCopies, isInterleaved);
        } catch (Exception e) {
            Logger.logStringToFile("Failed to print: ", e);
            throw e;
        }
    }

    @Deprecated
    private void print(String printerIpAddress, int printerPort, String[] printData, int numOfRetries, int numOfCopies, boolean isInterleaved) throws IOException {
        //Open a TCP stream to the IPAddress and Port
        Socket client = new Socket(printerIpAddress, printerPort);
        client.setSoTimeout(1000);
        DataOutputStream out = new DataOutputStream(client.getOutputStream());

        boolean hasError = true;

        for (int j = 0; j < printData.length; j++) {
            // Every occurrence of ^CI6 in the data is replaced with ^CI28 before sending.
            printData[j] = printData[j].replace("^CI6", "^CI28");
        }

        // Each failed attempt decrements the counter and resends all data from the start; with 4
        // the loop runs at most four times.
        while (hasError && (numOfRetries > 0)) {
            try {
                // Interleaved sends the whole label set once per copy (A B A B); otherwise each
                // line is repeated numOfCopies times before the next (A A B B).
                if (isInterleaved) {
                    for (int i = 0; i < numOfCopies; i++) {
                        for (String line : printData) {
                            // writeUTF prefixes each line with its length in two bytes and encodes
                            // it in modified UTF-8.
                            out.writeUTF(line);
                        }
                    }
                } else {
                    for (String line : printData) {
                        for (int i = 0; i < numOfCopies; i++) {
                            out.writeUTF(line);
                        }
                    }
                }

                hasError = false;
            } catch (Exception e) {
                numOfRetries--;
            }
        }

        //Close TCP client
        out.close();
        client.close();
        // The error is raised only after the socket has been closed.
        if (hasError) {
            throw new IOException("Could not send the labels to " + printerIpAddress + ":" + printerPort);
        }
    }

    /**
     * Synchronized on the plugin, so log calls from several pool threads are handled one at a
     * time. Arguments are time, level, origin, message and data, in that order.
     */
    private synchronized void processLog(JSONArray param, CallbackContext callbackContext) {
        try {
            long time = param.getLong(0);
            int logLevel = param.getInt(1);
            String origin = param.getString(2);
            String message = param.getString(3);
            String data = param.getString(4);

            LogEntry logEntry = new LogEntry(time, logLevel, origin, message, data);

            Logger.getInstance().log(logEntry);
        } catch (JSONException e) {
            // Bad parameters are logged to the file and not rethrown.
            Logger.logStringToFile("Call to log has incorrect parameters", e);
        }
    }

    /**
     * mkdir creates only the last level, so the parent of directoryPath must already exist; a
     * failure is only logged.
     */
    private void createDirectoryIfNotExists(String directoryPath) {
        try {
            File directory = new File(directoryPath);

            if (!directory.exists()) {
                directory.mkdir();
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not create shippingNET Base Directory", e);
        }
    }

    private synchronized void assertArgs(JSONArray args) throws SyncPluginException {
        // Only checks for at least one element; a missing later index fails in the caller's getX
        // call with JSONException, which the Runnable reports.
        if (args == null || args.length() < 1) throw new SyncPluginException("JSON Array has no parameters");
    }

    /**
     * Error object sent to the page: the message, the exception's simple class name and the stack
     * trace as text.
     */
    private JSONObject createErrorCallback(String message, Throwable e) {
        JSONObject json = new JSONObject();

        try {
            json.put("message", message);
            json.put("exception", e.getClass().getSimpleName());
            json.put("stacktrace", stackTraceToString(e));
        } catch (JSONException f) {
            //return whatever was collected so far
        }

        return json;
    }

    /**
     * Posts to the UI thread, where window changes are made; clears the full-screen and
     * translucent-status flags and lets the window draw system bar backgrounds before colouring
     * both bars black.
     */
    private void setStatusBarColor() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Window w = cordova.getActivity().getWindow();

                    w.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                    //Set status bar color
                    int color = Color.parseColor("#000000");
                    Class<?> c = w.getClass();

                    // Looked up by reflection; if either method is missing, the exception is
                    // caught and only logged, leaving the bars as they were.
                    java.lang.reflect.Method m = c.getDeclaredMethod("setStatusBarColor", int.class);
                    m.invoke(w, color);

                    //Set navigation bar color
                    java.lang.reflect.Method m2 = c.getDeclaredMethod("setNavigationBarColor", int.class);
                    m2.invoke(w, color);
                } catch (Exception e) {
                    Log.e(TAG, "Method window.setStatusBarColor not found for SDK level " + Build.VERSION.SDK_INT);
                }
            }
        });
    }

    /**
     * One frame per line, each ended with CRLF; the exception message and any cause are not
     * included.
     */
    private String stackTraceToString(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace()) {
            sb.append(element.toString());
            sb.append("\r\n");
        }
        return sb.toString();
    }
}
