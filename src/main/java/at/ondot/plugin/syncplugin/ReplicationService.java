/*
 * Runs one background sync pass per incoming intent. The pass pushes rows from the local
 * DataToSend table to the web service, pulls a transport or replications for this device, confirms
 * the replications it has applied, and raises app or status-bar notifications about what arrived.
 * onHandleIntent first reads all configuration from SettingsManager into fields, then calls the
 * steps in a fixed order: send, fetch, GPS, log export, file upload, logcat import. The private
 * helpers rely on those fields being set before they run. A static ReentrantLock marks a pass as
 * running, and a LastReplicationError preference, written and cleared by sendDataToServer, makes
 * later passes run less often after the server rejected data. The three HTTP helpers use the same
 * 30-second timeouts, wrap HTTPS sockets in Tls12EnablerFactory and mostly report failures through
 * return values rather than exceptions.
 */
package at.ondot.plugin.syncplugin;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BackgroundService für MobileSync
 * 
 * Diese Klasse wird periodisch aufgerufen, um neue Daten
 * (z.B. Transport...) vom Server abzuholen und sonstige
 * Dinge zu erledigen:
 * - LogFile Größe überprüfen und bei Bedarf exportieren
 * - Versenden von Daten, die im MobileSync für den Versand vorbereitet wurden, an den Server
 * - Daten, die vom Server geschickt werden, abholen und über ReplicationHelper einspielen
 */
public class ReplicationService extends IntentService {

    private static final String TAG = "ReplicationService";
    /**
     * Read timeout for every HTTP connection in this class, in milliseconds, so 30 seconds.
     */
    private static final int socketTimeout = 30000;
    /**
     * Connect timeout for every HTTP connection, also 30 seconds expressed in milliseconds.
     */
    private static final int connectionTimeout = 30000;
    /**
     * Notification ID under which onCreate promotes the service to the foreground.
     */
    private static final int REPLICATION_SERVICE_ID = 2;

    // Free Space in Bytes
    private static final long FREE_SPACE_INFO = 150*1024*1024; // 150MB
    /**
     * Next to FREE_SPACE_INFO, a second byte threshold; the products are computed in int
     * arithmetic and stay well below its limit.
     */
    private static final long FREE_SPACE_WARNING = 100*1024*1024; // 100MB

    // Maximum upload repeats for a file
    private static final int FILE_UPLOAD_MAX_RETRIES = 10;

    /**
     * Static so that the no-argument uploadBinaryFiles can run without an instance. onHandleIntent
     * sets both from preferences, so they hold null until a pass has loaded its settings.
     */
    private static String uploadFolderPath;
    private static String webserviceUrl;

    // Lock, der gesetzt wird, solange Replikation und Upload von Daten und Log laufen
    public final static ReentrantLock serviceRunning = new ReentrantLock();

    /**
     * Entry count from Logger.getLogFileCount, taken once per pass and compared with maxSize in
     * logFileExportCheck.
     */
    private int logfileCurrentSize;
    private long maxSize;
    private int logLevelToTransfer;
    private boolean catLogEnabled;
    /**
     * Intent this pass was started with, kept so the final cleanup can hand exactly this intent
     * back to ReplicationReceiver.completeWakefulIntent.
     */
    private Intent wakefulIntent;
    private int deviceId;
    private String userId;
    private String sessionId;
    private String basePath;
    /**
     * Start time of the current pass, and the stored time of the first unresolved server rejection
     * (0 when there is none). sendDataToServer reads both and gpsTracker reads now, so
     * onHandleIntent must set them before calling either.
     */
    private long now, lastReplicationError;
    private String loginType;
    private boolean isBackgroundServiceStopped;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public ReplicationService() {
        // The name passed to IntentService labels its worker thread.
        super("ReplicationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android 8.0 (API 26) the service runs in the foreground with the notification built
        // by Utilities, so the background-service limits of those versions do not stop it in the
        // middle of a pass.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            startForeground(REPLICATION_SERVICE_ID, Utilities.getForegroundNotification(this));
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param replicationIntent The intent passed to the service.
     */
    @Override
    protected void onHandleIntent(Intent replicationIntent) {
        // A null intent ends the call before the lock is touched and without calling
        // completeWakefulIntent.
        if (replicationIntent == null) {
            return;
        }

        // Acquire the lock
        try {
            // tryLock does not wait. If another thread holds the lock, the pass is abandoned
            // through this exception, and the unlock in the finally block then raises
            // IllegalMonitorStateException, which is caught there.
            if (!serviceRunning.tryLock()) {
                throw new ReplicationServiceException("Could not acquire lock");
            }
			
            // Stored in a field so the finally block completes this intent even when a step
            // throws.
            wakefulIntent = replicationIntent;
			
            // SettingsManager is initialised with this service as context before getInstance is
            // used anywhere below.
            SettingsManager.init(this);

            // Wurde der Hintergrunddienst vom Benutzer gestoppt?
            isBackgroundServiceStopped = SettingsManager.getInstance().getPreferenceBool("isBackgroundServiceStopped");
            // This early return, like every later one, still runs the finally block, so the lock
            // is released and the intent completed.
            if (isBackgroundServiceStopped) {
                Logger.getInstance().v(TAG, "Backgroundservice stopped by User");
                return;
            }

            Logger.getInstance().v(TAG,"Perodic Service Call Start");

            // Taken once, so every step of the pass compares against the same instant.
            now = System.currentTimeMillis();

            // After a replication error, replicate less often the longer the error lasts
            lastReplicationError = SettingsManager.getInstance().getPreferenceLong("LastReplicationError");
            // A stored error time above 0 means an earlier pass had data rejected by the server.
            // The pass then continues only on some minutes of the hour, and on fewer of them the
            // longer the error has lasted.
            if (lastReplicationError > 0) {

                Calendar calendar = Calendar.getInstance();
                // Whole hours since the error; for example, 90 minutes gives 1.
                int replicationDiffHours = (int)(now - lastReplicationError)/ 1000 / 60 / 60;

                int intervalReplication;
                // Hours map to a minute interval: 0 hours runs every minute (60/60 = 1), 1 hour
                // every 2nd minute (60/30), 2 hours every 4th minute (60/15), and 3 or more hours
                // every 8th minute.
                switch (replicationDiffHours) {
                    case 0:
                        intervalReplication = 60 / 60;
                        break;
                    case 1:
                        intervalReplication = 60 / 30;
                        break;
                    case 2:
                        intervalReplication = 60 / 15;
                        break;
                    default:
                        intervalReplication = 8;
                }


                int minute = calendar.get(Calendar.MINUTE);
                // With an interval of 4, a pass at minute 12 continues and a pass at minute 13
                // returns. Minute 0 continues for every interval, because 0 modulo any of them is
                // 0.
                boolean skipReplication = minute % intervalReplication != 0;
                if (skipReplication) {
                    Logger.getInstance().w(TAG, "Aborting Replication (" + minute + "%" + intervalReplication + "!=0)");
                    return;
                }

                Logger.getInstance().w(TAG, "There is a replication error since " + replicationDiffHours + " hours");
            }

            // Values are read fresh on every pass, so changed settings take effect on the next
            // run. The static URL and folder assigned here are also what the no-argument
            // uploadBinaryFiles uses.
            deviceId = SettingsManager.getInstance().getPreferenceInt("deviceId");
            userId = SettingsManager.getInstance().getPreferenceString("userId");
            basePath = SettingsManager.getInstance().getPreferenceString("basePath");
            webserviceUrl = SettingsManager.getInstance().getPreferenceString("webServiceBasePath");
            sessionId = SettingsManager.getInstance().getPreferenceString("sessionId");
            uploadFolderPath = SettingsManager.getInstance().getPreferenceString("uploadFolderPath");
            maxSize = SettingsManager.getInstance().getPreferenceLong("loglevelMaxSize");
            logLevelToTransfer = SettingsManager.getInstance().getPreferenceInt("loglevelToTransfer");
            logfileCurrentSize = Logger.getInstance().getLogFileCount();
            catLogEnabled = SettingsManager.getInstance().getPreferenceBool("catLogEnabled");
            // Defaults to driver when unset. getTransport asks the server for a transport only
            // when this value is driver, ignoring case.
            loginType = SettingsManager.getInstance().getPreferenceString("loginType", "driver");

            // Each missing setting ends the pass before any network call, and an empty string
            // counts as missing.
            if (deviceId < 1) {
                Logger.getInstance().e(TAG, "DeviceID is missing, Ending Service");
                return;
            }

            if (userId.isEmpty()) {
                Logger.getInstance().e(TAG, "UserID is missing, Ending Service");
                return;
            }

            if (basePath.isEmpty()) {
                Logger.getInstance().e(TAG, "Base-Path is missing, Ending Service");
                return;
            }

            if (webserviceUrl.isEmpty()) {
                Logger.getInstance().e(TAG, "Webservice Base Path is missing, Ending Service");
                return;
            }

            if (uploadFolderPath.isEmpty()) {
                Logger.getInstance().e(TAG, "Upload Folder Path is missing, Ending Service");
                return;
            }

            if (sessionId.isEmpty()) {
                Logger.getInstance().e(TAG, "SessionID is missing, Ending Service");
                return;
            }

            // The session ID is masked so the token is not written to the log.
            Logger.getInstance().v(TAG, "DeviceID = " + deviceId
                    + "; UserID = " + userId
                    + "; BasePath = " + basePath
                    + "; wsURL = " + webserviceUrl
                    + "; sessionID = ***"
                    + "; LoglevelMaxSize = " + maxSize
                    + "; LoglevelToTransfer = " + logLevelToTransfer
                    + "; Logfile Current Size = " + logfileCurrentSize
            );


            // Replicate Data to Server
            sendDataToServer();

            // Wenn mein letzter Service noch eine Notification offen hat, den User daran erinnern
            if (SettingsManager.getInstance().getPreferenceBool("openNotificationTimeout")) {
                // The open-notification values read here are the ones notifyApp stored on an
                // earlier pass. While that state is set, the notification is sent again and only
                // log requests are fetched, so no new transport or shipment data arrives until the
                // flag is false again.
                Logger.getInstance().d(TAG, "There's an open Notification, so I won't look for Transports or Shipments - notifying the app again!");
                String oldNotificationType = SettingsManager.getInstance().getPreferenceString("openNotificationType");
                String oldNotificationTitle = SettingsManager.getInstance().getPreferenceString("openNotificationTitle");
                String oldNotificationMessage = SettingsManager.getInstance().getPreferenceString("openNotificationMessage");
                int oldNotificationId = SettingsManager.getInstance().getPreferenceInt("openNotificationId");
                JSONObject oldNotificationArgs = new JSONObject();
                Map<String, ?> allPrefs = SettingsManager.getInstance().getAllEntries();
                for (String key : allPrefs.keySet()) {
                    if (key.startsWith("openNotificationArg_")) {
                        // substring(20) strips the 20-character prefix openNotificationArg_, so
                        // openNotificationArg_provider becomes provider. The cast matches what
                        // notifyApp stores, because it writes each argument with
                        // writePreferenceString.
                        oldNotificationArgs.put(key.substring(20), (String)allPrefs.get(key));
                    }
                }
                // Without a stored type the notification cannot be rebuilt, so all notifications
                // are removed instead of one being re-sent.
                if (!"".equals(oldNotificationType)) {
                    notifyApp(oldNotificationType, oldNotificationTitle, oldNotificationMessage, oldNotificationId, oldNotificationArgs);
                } else {
                    Logger.getInstance().w(TAG, "Lost the notification's type - deleting it to prevent further errors (type=" + oldNotificationType + "; title=" + oldNotificationTitle + "; message=" + oldNotificationMessage + "; id=" + oldNotificationId + ")");
                    // I don't know the type, so I have to remove all notifications to prevent errors
                    SyncPlugin.removeAllNotifications();
                }
                // LogRequests have to be executed, otherwise the log won't be sent
                Logger.getInstance().d(TAG, "Looking for a LogRequest");
                // Only LogRequest replications are fetched in this branch.
                getDataForDevice("LogRequest");

                // Get Shipment or Transport
            } else if (!notifyUserBecauseOfGPS()) {
                // When notifyUserBecauseOfGPS returns true (GPS required but switched off), all
                // fetching is skipped for this pass. Because notifyApp marks that notification as
                // open, later passes take the branch above until the flag is cleared.
                if (ModuleHandler.getInstance().hasOneOrMoreElements("Transport")) {
                    // Ein Transport ist bereits vorhanden, also alle Replikationstypen abholen
                    writeTransportIdToSharedPreferences();
                    Logger.getInstance().v(TAG, "Looking for any Replication Type");
                    // An empty replicationType asks the server for replications of every type.
                    getDataForDevice("");

                } else {
                    Logger.getInstance().d(TAG, "Looking for a Transport");
                    // Without a local transport, only a driver's transport and any log requests
                    // are fetched.
                    getTransport();

                    Logger.getInstance().d(TAG, "Looking for a LogRequest");
                    getDataForDevice("LogRequest");
                }
            }

            // Handling der TrackPoints
            gpsTracker();

            // Check if Log File has to be sent
            logFileExportCheck();

            // Upload files to server
            uploadBinaryFiles();

            // Read logcat and enter anything not yet logged to the log file!
            if (catLogEnabled) {
                readCatLog();
            }

            Logger.getInstance().v(TAG,"Perodic Service Call End");
        } catch (ReplicationServiceException e) {
            // Lock failures arrive here. They are logged to logcat and to the log file, and the
            // finally block still runs.
            Log.e(TAG, "ReplicationServiceException: " + e.getLocalizedMessage());
            //noinspection CheckResult
            Logger.logStringToFile("ReplicationServiceException", e);
        } catch (Exception e) {
            // Any other exception ends the pass, so the steps after the failing one are skipped
            // until the next run. Most steps catch their own exceptions, though.
            Log.wtf(TAG, "Error during Background Service", e);
            //noinspection CheckResult
            Logger.logStringToFile("Error during Background Service", e);
        } finally {
            try {
                // Reached on every path after the null check, including the early returns for
                // missing settings and throttling.
                serviceRunning.unlock();
                // The hold count counts this thread's locks. A value above 0 after one unlock
                // means this thread locked more than once without unlocking, and the lock stays
                // held.
                if (serviceRunning.getHoldCount() != 0) {
                    String message = "LockCount should be 0 but is " + serviceRunning.getHoldCount();
                    Log.w(TAG, message);
                    //noinspection CheckResult
                    Logger.logStringToFile(message);
                }
            } catch (IllegalMonitorStateException e) {
                // Reached when this thread does not own the lock, for example after tryLock failed
                // because another thread held it.
                Log.e(TAG, "Could not unlock the BS Lock");
                //noinspection CheckResult
                Logger.logStringToFile("Could not unlock the BS Lock");
            } finally {
                // Nested in its own finally, so it runs even when unlocking throws.
                ReplicationReceiver.completeWakefulIntent(wakefulIntent);
            }
        }
    }

    /**
     * Returns true only when GPS tracking is enabled in settings but the device's GPS provider is
     * off. It then posts a GPS notification whose arguments name the provider. Errors are logged
     * and return false, so fetching continues as usual.
     */
    private boolean notifyUserBecauseOfGPS() {
        try {
            // Check if Location (GPS) should be sent back to server
            if (SettingsManager.getInstance().getPreferenceBool("IsGPSActive")) {
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!gps_enabled) {
                    JSONObject preparedPushArgs = new JSONObject();
                    preparedPushArgs.put("provider", "GPS");
                    notifyApp("GPS", "GPS aktivieren", "Bitte aktivieren Sie das GPS", preparedPushArgs);
                    return true;
                }
            }
        } catch (JSONException jsonE) {
            Logger.getInstance().e(TAG, "Could not create JSONObject for GPS-Notification", jsonE);
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Error while notifying User about GPS status", e);
        }
        return false;

    }

    /**
     * Uses the path and URL that onHandleIntent last loaded into the static fields.
     */
    public static void uploadBinaryFiles() {
        uploadBinaryFiles(uploadFolderPath, webserviceUrl);
    }

    /**
     * Uploads each file in the folder that the UploadFiles filter accepts, one after another. A
     * file is deleted after a successful upload; after a failed one it is renamed with a higher
     * retry number, so a later pass tries it again. An exception is logged and skips the remaining
     * files.
     */
    public static void uploadBinaryFiles(String path, String webService) {
        try {
            // Lade alle Files aus dem Upload Verzeichnis nacheinander zum Server hoch
            // Trage Erfolgreiche uploads und gescheiterte im Log ein.
            // Erfolgreiche werden vom Gerät gelöscht.
            File folder = new File(path);
            // The folder is created when it is absent. A newly created folder holds no files, so
            // nothing is uploaded from it in that pass.
            if (!folder.exists()) {
                Logger.getInstance().i(TAG, "Creating Upload folder " + folder.getCanonicalPath());
                //noinspection ResultOfMethodCallIgnored
                folder.mkdir();
            }

            if (folder.isDirectory()) {
                File[] listOfFiles = folder.listFiles(new UploadFiles());
                // listFiles returns null when the folder cannot be listed; nothing is uploaded
                // then.
                if (listOfFiles != null) {
                    Logger.getInstance().v(TAG, "Upload-Folder contains " + listOfFiles.length + " File(s)...");

                    for (File singleFile : listOfFiles) {
                        boolean uploaded = sendFilesToServer(singleFile, webService);

                        // Upload completed
                        if (uploaded) {
                            if (singleFile.delete()) {
                                Logger.getInstance().i(TAG, "Successfully sent " + singleFile.getName() + " to Server, deleted it");
                            } else {
                                Logger.getInstance().e(TAG, "Successfully sent " + singleFile.getName() + " to Server, but removing failed");
                            }

                            // Upload failed, increase the repeat count in the file name ("[filename].failed" after the last try)
                        } else {
                            // For example, Photo_12345678.2.jpg is renamed to
                            // Photo_12345678.3.jpg. The result of renameTo is ignored, so if the
                            // rename fails the old counter stays.
                            String newFilename = increaseRepeatCount(singleFile.getName());
                            File parentDir = singleFile.getParentFile();
                            String newFile = parentDir.getAbsolutePath() + "/" + newFilename;
                            //noinspection ResultOfMethodCallIgnored
                            singleFile.renameTo(new File(newFile));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Error while uploading binary File to Server", e);
        }
    }

    /**
     * Reads the retry count between the first and the last dot and adds one, starting at 1 when
     * the name has a single dot. Photo_12345678.jpg becomes Photo_12345678.1.jpg.
     * Photo_12345678.9.jpg reaches 10, equal to FILE_UPLOAD_MAX_RETRIES, and becomes
     * Photo_12345678.jpg.failed. Text between the first and last dot must parse as an integer;
     * otherwise parseInt throws into uploadBinaryFiles' catch.
     */
    private static String increaseRepeatCount(String filename) {
        int dotPos = filename.lastIndexOf('.');
        String ext = filename.substring(dotPos+1);
        int firstDotPos = filename.indexOf('.');
        int i = 1;
        if (dotPos != firstDotPos) {
            i = Integer.parseInt(filename.substring(firstDotPos+1, dotPos)) + 1;
        }
        String name = filename.substring(0, firstDotPos);

        if (i < FILE_UPLOAD_MAX_RETRIES) {
            return name + "." + i + "." + ext;
        } else {
            Logger.getInstance().e(TAG, "File could not be uploaded: " + filename);
            return name + "." + ext  + ".failed";
        }
    }

    /**
     * Removes the retry counter between the first and the last dot. A name with one dot or no dot
     * comes back unchanged, because both indexes are then equal.
     */
    private static String getOriginalFileName(String filename) {
        // Transforms filename.1.png to filename.png
        int dotPos = filename.lastIndexOf('.');
        String ext = filename.substring(dotPos+1);
        int firstDotPos = filename.indexOf('.');
        if (dotPos == firstDotPos) {
            return filename;
        }
        String name = filename.substring(0, firstDotPos);
        Logger.getInstance().d(TAG, "Returning original file name of " + filename);
        return name + "." + ext;
    }

    /**
     * Acts only when the entry count read at the start of the pass exceeds maxSize. The count
     * returned by ReplicationHelper.writeLogToFile is turned into a percentage of that entry
     * count. Below 50, the oldest entries are removed through Logger.removeOldestEntries with
     * maxSize and the transfer level. Example: 2000 entries with maxSize 1000 and 600 returned
     * give 30%, so entries are removed; 1200 returned give 60%, and nothing is removed.
     */
    private void logFileExportCheck() {
        try {
            // Check if log Level list is too big.
            // If so, it is exported to a file and shortened if needed
            if (logfileCurrentSize > maxSize) {
                Logger.getInstance().i(TAG, "Log exceeds maximum size, exporting it");
                // The float cast keeps the fraction; integer division would yield 0 whenever the
                // returned count is below logfileCurrentSize.
                float percentage = ((float) ReplicationHelper.writeLogToFile(logLevelToTransfer) / logfileCurrentSize) * 100;
                if (percentage < 50) {
                    // maxSize is a long, narrowed here to int for the removal call.
                    int count = (int)maxSize;
                    Logger.getInstance().i(TAG, "Logfile has to be shortened, only " + (int)percentage + "% desired logentries left");

                    // Delete oldest rows in Log-File
                    int deleted = Logger.removeOldestEntries(count, logLevelToTransfer);
                    Logger.getInstance().d(TAG, "Deleted the " + deleted + " oldest rows");
                }
            }
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Error while sending Log to Server", e);
        }
    }

    /**
     * Keeps the transportId preference equal to the ID of the first row in the local Transport
     * table, and notifies the app only when that ID changes. When the table has no rows, 0 is
     * written. gpsTracker later tags track points with this value as the job ID.
     */
    private void writeTransportIdToSharedPreferences() {
        try {
            int oldTransportId = SettingsManager.getInstance().getPreferenceInt("transportId");
            JSONArray transportColumns = new JSONArray();
            transportColumns.put("ID");
            JSONArray transportData = ModuleHandler.getInstance().query("Transport", transportColumns, null, null);
            if (transportData.length() > 0) {
                // optInt yields 0 when the row has no usable ID, and that 0 is then stored like a
                // real ID.
                int transportId = transportData.getJSONObject(0).optInt("ID");
                if (oldTransportId != transportId) {
                    Logger.getInstance().d(TAG, "Setting " + transportId + " as current transport for the replication");
                    SettingsManager.getInstance().writePreferenceInt("transportId", transportId);
                    notifyApp("Transport", "Transport erhalten", "Ihnen wurde ein neuer Transport zugewiesen");
                }
            } else {
                SettingsManager.getInstance().writePreferenceInt("transportId", 0);
            }
        } catch (Exception e) {
            Logger.getInstance().w(TAG, "Error fetching or storing Transport ID", e);
        }
    }

    /**
     * When GPS tracking is enabled, restarts LocationService if the last fix is more than 5
     * minutes away from the pass start. It then moves the collected GPS data into the replication
     * database, tagged with the device ID and current transport ID. When tracking is disabled, any
     * stored track points are discarded instead.
     */
    @SuppressLint("MissingPermission")
    private void gpsTracker() {
        try {
            if (SettingsManager.getInstance().getPreferenceBool("IsGPSActive")) {
                long lastGPS = GPSHandler.getInstance().getLastGpsTimestamp();
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                // The absolute value also treats a stored fix time more than 5 minutes ahead of
                // now as stale.
                long diff = Math.abs(now - lastGPS);

                // A timestamp of 0 means no fix was ever stored, and no restart is attempted.
                if (lastGPS == 0){
                    Logger.getInstance().d(TAG, "Last GPS Entry does not exist!");
                } else if (lastGPS != 0 && diff > 5*60*1000) { // Restart Location after 5 minutes
                    Logger.getInstance().d(TAG, "Did not receive a GPS position in more than 5 minutes");

                    // Restart only every second minute
                    if (Calendar.getInstance().get(Calendar.MINUTE) % 2 == 0) {
                        // Runs only on even minutes: a pass at minute 14 restarts the service, and
                        // a pass at minute 15 does not.
                        Logger.getInstance().d(TAG, "Restart Location service");
                        Intent serviceIntent = new Intent(getApplicationContext(), LocationService.class);
                        // Started through startForegroundService, so on Android 8.0 and later
                        // LocationService has to call startForeground shortly after it starts.
                        ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
                    }
                }

                // 0 when no transport is set; see writeTransportIdToSharedPreferences and
                // getTransport.
                int jobId = SettingsManager.getInstance().getPreferenceInt("transportId");
                GPSHandler.getInstance().putGpsDataIntoReplicationDb(deviceId, jobId);

            } else {
                // Delete the TrackPoints, if there are any
                if (GPSHandler.getInstance().entryExists()) {
                    GPSHandler.getInstance().deleteAllGpsEntries();
                }
            }
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Error while reading GPS track", e);
        }
    }

    /**
     * Asks the server for the transport assigned to this user as driver, inserts it as a row into
     * the local Transport table, records its ID and notifies the app. Returns true only when a row
     * was inserted. An empty answer resets transportId to 0. A body without an integer ID, a
     * missing table or any other error is logged and returns false.
     */
    private boolean getTransport() {
        try {
            // Only look up transports when logged in as driver
            if (!"driver".equalsIgnoreCase(loginType)) {
                Logger.getInstance().d(TAG, "Transport lookup aborted, login type = " + loginType);
                return false;
            }

            // Get Transports where the User is the Driver
            String replicationResponse = webServiceGet("TransportGetByDriver");
            // Empty also covers a non-200 answer, because webServiceGet returns an empty string
            // for it. transportId is reset to 0 in that case as well.
            if (replicationResponse.isEmpty()) {
                Logger.getInstance().d(TAG, "No Transport found...");
                SettingsManager.getInstance().writePreferenceInt("transportId", 0);
                return false;
            }

            Logger.getInstance().d(TAG, "Transport found: " + replicationResponse);
            // The body must be one JSON object with an integer ID; anything else ends in the catch
            // below.
            JSONObject transportObject = new JSONObject(replicationResponse);
            int transportId = transportObject.getInt("ID");

            if (ModuleHandler.getInstance().doesTableExist("Transport")) {
                ModuleHandler.getInstance().insertRow("Transport", transportObject);
                Logger.getInstance().i(TAG, "Found Transport with ID " + transportId + ", successfully stored in DB");
                SettingsManager.getInstance().writePreferenceInt("transportId", transportId);
                notifyApp("Transport", "Transport erhalten", "Ihnen wurde ein neuer Transport zugewiesen");
                return true;
            } else {
                throw new ReplicationServiceException("Table Transport does not exist!");
            }
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Error getting Transport", e);
            return false;
        }
    }

    /**
     * Fetches pending replications for this device, optionally limited to one type, and applies
     * each one through ReplicationHelper. A replication is confirmed only after unpackResponse
     * succeeds, so failed ones stay unconfirmed on the server. TransportStatus and Message
     * replications with rows each notify on their own. Shipment changes are collected into one
     * notification after the loop.
     */
    private void getDataForDevice(String replicationType) {
        // GET REPLICATELIST
        // Erstellt Files in Tabellen ein. Hier könnte interveniert werden und Business Logic ausgeführt werden.
        // Muss immer mit ConfirmDataForDevice bestätigt werden (damit die Replikation gelöscht wird)

        try {
            String response = webServiceGet(
                "GetJsonListForDevice",
                "deviceID", "" + deviceId,
                "replicationType", replicationType
            );

            // Empty means no data, a failed request or an empty body; nothing is applied.
            if (response.isEmpty()) return;

            JSONArray arr;
            try {
                arr = new JSONArray(response); // enthält [{Type, ReplicationID, Data: []}]

            } catch (JSONException e) {
                Logger.getInstance().w(TAG, "Could not parse WebService Response: " + response);
                return;
            }

            int len = arr.length();
            // For Shipment the UI needs to be informed that there is a change in the database to perform an update.
            boolean notifyAppAboutShipment = false;
            for (int i = 0; i < len; i++) {
                // optJSONObject gives null for entries that are not objects, and those entries are
                // skipped.
                JSONObject singleReplication = arr.optJSONObject(i);
                if (singleReplication != null)
                {
                    // A missing ReplicationID, Type or Data array throws, and the outer catch
                    // abandons the remaining entries of this response.
                    int replicationId = singleReplication.getInt("ReplicationID");
                    String replicationDataType = singleReplication.getString("Type");
                    int rowCount = singleReplication.getJSONArray("Data").length();

                    Logger.getInstance().i(TAG, "Got List of type " + replicationDataType + ", it contains " + rowCount + " element(s)");
                    ReplicationHelper rh = new ReplicationHelper(replicationDataType, singleReplication.getJSONArray("Data"));
                    if (rh.unpackResponse()) {
                        Logger.getInstance().i(TAG, "Successfully deserialized, confirming replication with ID " + replicationId);
                        webServiceGet("ConfirmDataForDevice", "replicationID", "" + replicationId);
                        // For example, three Shipment replications with rows still produce one
                        // Shipment notification, sent after the loop.
                        if ("Shipment".equalsIgnoreCase(rh.getType()) && rowCount > 0) {
                            notifyAppAboutShipment = true;
                        }

                        if ("TransportStatus".equalsIgnoreCase(rh.getType()) && rowCount > 0) {
                            notifyApp("TransportStatus", "Transport-Status aktualisiert", "Der Transport-Status wurde ge\u00e4ndert", rh.getId(), rh.getArg());
                        }

                        if ("Message".equalsIgnoreCase(rh.getType()) && rowCount > 0) {
                            notifyApp("Message", "Neue Nachricht", "Neue Nachricht erhalten", rh.getArg());
                        }

                    } else {
                        Logger.getInstance().w(TAG, "Could not deserialize Replication " + replicationId + " completely");
                    }
                }
            }

            if (notifyAppAboutShipment) {
                notifyApp("Shipment", "Sendungsliste aktualisiert", "Die Sendungsliste wurde ge\u00e4ndert");
            }

        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Error during getDataForDevice", e);
        }
    }

    /**
     * Uses notification ID 0 and an empty argument object.
     */
    private void notifyApp(String type, String title, String message) {
        notifyApp(type, title, message, 0, new JSONObject());
    }

    /**
     * Uses notification ID 0 with the given arguments.
     */
    private void notifyApp(String type, String title, String message, JSONObject preparedPushArgs) {
        notifyApp(type, title, message, 0, preparedPushArgs);
    }

    /**
     * Shows a status-bar notification only while the app is not in the foreground. It then records
     * the notification as open in preferences (type, title, message, ID and each argument as
     * openNotificationArg_ plus its key), so onHandleIntent sends it again on later passes.
     * SyncPlugin.notifyApp runs in finally, so the app is told even when writing the preferences
     * fails.
     */
    private void notifyApp(String type, String title, String message, int notificationId, JSONObject preparedPushArgs) {
        try {
            if (!SettingsManager.getInstance().getPreferenceBool("isAppInForeground")) {
                createNotification(title, message);
            }
            // Write new preference values
            SettingsManager.getInstance().writePreferenceBool("openNotificationTimeout", true);
            SettingsManager.getInstance().writePreferenceString("openNotificationType", type);
            SettingsManager.getInstance().writePreferenceString("openNotificationTitle", title);
            SettingsManager.getInstance().writePreferenceString("openNotificationMessage", message);
            SettingsManager.getInstance().writePreferenceInt("openNotificationId", notificationId);
            for (Iterator<String> k = preparedPushArgs.keys(); k.hasNext(); ) {
                String key = k.next();
                // optString stores each value as a string, and values of other JSON types are
                // stored in their string form.
                String value = preparedPushArgs.optString(key, "");
                SettingsManager.getInstance().writePreferenceString("openNotificationArg_" + key, value);
            }
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Could not set Shared Preferences", e);
        } finally {
            SyncPlugin.notifyApp(type, message, notificationId, preparedPushArgs);
        }
    }

    /**
     * Posts each row of the local DataToSend table to ReplicationSendDataToServer, and deletes
     * each row the server accepts with a positive result. A -1 from webServicePost, meaning a
     * network or conversion failure, stops the loop and leaves the error state unchanged. Any
     * other result counts as a rejection. The first rejection records the pass time as
     * LastReplicationError. While that error is 12 hours old or younger, rejected rows are kept;
     * after that they are deleted.
     */
    private void sendDataToServer() {
        try {
            JSONArray dataColumns = new JSONArray();
            dataColumns.put("ID");
            dataColumns.put("JsonContent");
            JSONArray dataToSync = ModuleHandler.getInstance().query("DataToSend", dataColumns, null, null); // alle Entry-Elements aus dem Table lesen
            Logger.getInstance().v(TAG, "Found " + dataToSync.length() + " Elements to replicate to Server!");

            // Stays true unless a rejected row was kept or a first rejection was recorded. When it
            // is still true after the loop, LastReplicationError is removed, which also happens
            // when the table is empty. Example: the error was recorded 13 hours ago and every row
            // is rejected again, so the rows are deleted, the flag stays true and the error is
            // cleared.
            boolean errorBeforeDeletingLog = true;
            if (dataToSync.length() > 0) {
                // Handles all Entry-Elements
                for (int i = 0; i< dataToSync.length(); i++) {
                    JSONObject syncEntry = dataToSync.getJSONObject(i);
                    int id = syncEntry.getInt("ID");
                    String dataString = syncEntry.getString("JsonContent");
                    // Each row's JsonContent must hold Data, Type and Direction fields; see
                    // webServicePost.
                    int httpResponse = webServicePost("ReplicationSendDataToServer", dataString);

                    JSONArray whereParamsDelete = new JSONArray();
                    whereParamsDelete.put(id);

                    if (httpResponse > 0) {
                        // Replication successful
                        Logger.getInstance().d(TAG, "Successfully replicated an Entry, Server Response: " + httpResponse + "; deleting local DB entry");
                        ModuleHandler.getInstance().deleteEntry("DataToSend", "ID = ?", whereParamsDelete);
                    } else if (httpResponse == -1) {
                        Logger.getInstance().v(TAG, "Webservice timeout, trying to replicate next time!");
                        // Returning here also skips removing LastReplicationError, so the
                        // throttling in onHandleIntent continues unchanged.
                        return; // Replication not successful, try again next time
                    } else {
                        // Replication not successful, try again next time
                        if (lastReplicationError > 0) {
                            // Uses the error time read at the start of the pass. At 13 hours the
                            // row is deleted; at exactly 12 hours it is kept.
                            int hours = (int) ((now - lastReplicationError) / 1000 / 60 / 60);
                            if (hours > 12) { // Delete, if no Replication is possible for half a day
                                Logger.getInstance().e(TAG, "Could not replicate to Server within 12 hours, deleting from DB: " + syncEntry.getString("JsonContent"));
                                ModuleHandler.getInstance().deleteEntry("DataToSend", "ID = ?", whereParamsDelete);
                            } else {
                                errorBeforeDeletingLog = false;
                            }
                        } else { // Not successful, but did not have an error before either
                            Logger.getInstance().w(TAG, "Webservice respond to Replication with return value " + httpResponse);
                            // lastReplicationError is not updated in this loop, so each further
                            // rejection in the same pass writes the same time again.
                            SettingsManager.getInstance().writePreferenceLong("LastReplicationError", now);
                            errorBeforeDeletingLog = false;
                        }
                    }
                }
            }

            if (errorBeforeDeletingLog) {
                // Replication successful
                Logger.getInstance().w(TAG, "Deleting LastReplicationError");
                SettingsManager.getInstance().removePreference("LastReplicationError");
                Logger.getInstance().w(TAG, "LastReplicationError deleted");
            }
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Error while sending data to server", e);
        }
    }

    /**
     * Uploads a file to the Webserver using a POST Request.
     *
     * @param file the file to upload
     * @param serviceUrl base URL of the web service
     * @return boolean Returns true on success and false on failure
     *
     */
    public static boolean sendFilesToServer(File file, String serviceUrl) {
        // Returns false without a request when the file is missing, its name is empty, or the name
        // does not fit the expected pattern.
        if (file == null || !file.exists()) {
            Logger.getInstance().e(TAG, "File to upload does not exist!");
            return false;
        }

        String fileName = file.getName();

        if (fileName == null || "".equals(fileName)) {
            Logger.getInstance().e(TAG, "File to upload has no name!");
            return false;
        }

        // Pattern: letters, an underscore, eight digits, optionally a hyphen and six digits,
        // optionally an underscore and a UUID-shaped 8-4-4-4-12 part, optionally a separator and a
        // 1 to 4 digit retry counter, then a separator and a 1 to 4 character extension. Each
        // separator matches any single character.
        if (!fileName.matches("^([a-zA-Z]*)_(\\d{8})(-\\d{6})?(_(\\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}))?(.\\d{1,4})?.(\\w{1,4})$")) {
            Logger.getInstance().e(TAG, "Wrong file name structure: " + fileName);
            return false;
        }

        String remoteDirectory;

        if (fileName.startsWith("Log")) {
            // Log files go to a directory named after the device's Build.SERIAL value, with a
            // backslash as the server's path separator. They keep their full name, including any
            // retry counter.
            remoteDirectory = "Log\\" + Build.SERIAL;
        } else {
            // For other files, the text before the first "_" and the eight-digit part form the
            // remote directory, and the part after the second "_" becomes the file name without
            // its retry counter. Example:
            // "Photo_12345678_aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee.2.jpg" goes to directory
            // "Photo\12345678" as "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee.jpg". Without the UUID
            // part, "Photo_12345678.2.jpg" goes to the same directory as "12345678.jpg".
            String[] split = fileName.split("_");
            String timeWithoutExt = getOriginalFileName(split[split.length - 1]);
            // A hyphen and six digits after the eight digits stay part of the directory:
            // Photo_12345678-123456_<uuid>.jpg goes to Photo\12345678-123456.
            remoteDirectory = split[0] + "\\" + split[1].split("\\.")[0];
            fileName = timeWithoutExt;
        }

        // The target is MobileHtml/Upload/FileUploadReceiver.ashx under the base URL, with the
        // file name and directory as query parameters. Unlike the other web service calls, no
        // Authorization-Token header is set.
        Uri.Builder uriBuilder = Uri.parse(serviceUrl).buildUpon();
        uriBuilder.appendPath("MobileHtml")
                .appendPath("Upload")
                .appendPath("FileUploadReceiver.ashx")
                .appendQueryParameter("filename", fileName)
                .appendQueryParameter("directorypath", remoteDirectory);

        String serverUrl = uriBuilder.build().toString();
        Logger.getInstance().d(TAG, "HTTP POST Upload: Filename=" + fileName + "; RemoteDirectory=" + remoteDirectory + "; WS-URL=" + serverUrl);

        HttpURLConnection connection = null;
        try {
            URL url = new URL(serverUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(socketTimeout);
            connection.setConnectTimeout(connectionTimeout);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "binary/octet-stream");
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                // For HTTPS URLs, the connection's default socket factory is wrapped in
                // Tls12EnablerFactory.
                httpsConnection.setSSLSocketFactory(new Tls12EnablerFactory(httpsConnection.getSSLSocketFactory()));
            }

            // Send file
            try (FileInputStream fis = new FileInputStream(file)) {
                OutputStream os = connection.getOutputStream();
                // The file is streamed in 4096-byte chunks. The last read may return fewer bytes,
                // so only tmp bytes of each chunk are written.
                byte[] data = new byte[4096];
                int tmp;
                while ((tmp=fis.read(data))!=-1) {
                    os.write(data, 0, tmp);
                }
                os.close();
            }

            // Get Server's response.
            StringBuilder response = new StringBuilder();
            Logger.getInstance().d(TAG, "Trying to upload File " + file.getCanonicalPath() + " (" + file.length() + " Bytes)");
            // Blocks until the server answers, subject to the read timeout.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                // Success needs both status 200 and an empty body; any text in the body marks the
                // upload as failed.
                if ("".equals(response.toString())) {
                    return true;
                } else {
                    Logger.getInstance().w(TAG, "File Upload Error");
                    return false;
                }
            }
            Logger.getInstance().w(TAG, "WebService POST to " + url + " failed: " + responseCode);
            return false;
        } catch (SocketTimeoutException e) {
            Logger.getInstance().v(TAG, "SocketTimeoutException during File Upload to " + serverUrl);
            return false;
        } catch (UnknownHostException e) {
            Logger.getInstance().v(TAG, "UnknownHostException during File Upload to " + serverUrl);
            return false;
        } catch (IOException e) {
            Logger.getInstance().e(TAG, "Error reading file to upload", e);
            return false;
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Error during WebService POST to " + serverUrl + ": ", e);
            return false;
        } finally {
            if (connection != null) {
                // Disconnect runs on every return path, including the exception handlers.
                connection.disconnect();
            }
        }
    }

    // Wandelt einen File Name wie z.B.: "a-b.test.jpg" in ".jpg" um
    private String getFileExtension (File file) {
        // A name without a dot gives an empty string.
        String fileName = file.getName();
        int i = fileName.lastIndexOf(".");
        // extension not found
        if (i == -1) {
            return "";
        }
        return fileName.substring(i);
    }

    /**
     *
     * Führt einen POST Request auf den WebService durch und gibt die Antwort des Servers als Zahl zurück (-1 bei Fehlern)
     *
     * @param methodName der Name der Methode, die vom Server aufgerufen wird
     * @param json der JSON String, der mit dem POST Request mitgesendet wird.
     */
    private int webServicePost(String methodName, String json) {
        // The URL is built as the base URL followed by MobileHtml/api/Delivery and the method
        // name.
        Uri.Builder uriBuilder = Uri.parse(webserviceUrl).buildUpon();
        uriBuilder.appendPath("MobileHtml")
                .appendPath("api")
                .appendPath("Delivery")
                .appendPath(methodName);
        String url = uriBuilder.build().toString();
        Logger.getInstance().v(TAG, "HTTP POST Request to: " + url);

        HttpURLConnection connection = null;
        try {
            // The JSON string is split into its Data, Type and Direction fields, which are sent
            // form-encoded rather than as JSON. A missing field throws JSONException, and the call
            // returns -1.
            JSONObject jsonObject = new JSONObject(json);
            String data = jsonObject.getString("Data");
            String type = jsonObject.getString("Type");
            String direction = jsonObject.getString("Direction");

            URL urlObject = new URL(url);
            connection = (HttpURLConnection) urlObject.openConnection();
            connection.setReadTimeout(socketTimeout);
            connection.setConnectTimeout(connectionTimeout);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // The session ID goes in the Authorization-Token header.
            connection.setRequestProperty("Authorization-Token", sessionId);
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                httpsConnection.setSSLSocketFactory(new Tls12EnablerFactory(httpsConnection.getSSLSocketFactory()));
            }

            // Uri Builder erstellen
            Uri.Builder postParams = new Uri.Builder()
                    .appendQueryParameter("Data", data)
                    .appendQueryParameter("Type", type)
                    .appendQueryParameter("Direction", direction);
            // getEncodedQuery gives the percent-encoded Data=…&Type=…&Direction=… string, which is
            // written as the UTF-8 request body.
            String query = postParams.build().getEncodedQuery();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            // Server Response auslesen
            StringBuilder response = new StringBuilder();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                // The whole body, with its lines joined without separators, must be an integer.
                // Anything else raises NumberFormatException and returns -1. sendDataToServer
                // treats positive values as accepted.
                return Integer.parseInt(response.toString());
            }
            Logger.getInstance().w(TAG, "WebService POST to " + urlObject + " failed: " + responseCode);
            // A non-200 status returns -1, the same value as a timeout, so sendDataToServer stops
            // its loop for it too.
            return -1;
        } catch (JSONException e) {
            Logger.getInstance().e(TAG, "Error during JSON Conversion", e);
            return -1;
        } catch (NumberFormatException e) {
            Logger.getInstance().e(TAG, "Error during Integer Conversion", e);
            return -1;
        } catch (SocketTimeoutException e) {
            Logger.getInstance().v(TAG, "SocketTimeoutException during WebService POST to " + url);
            return -1;
        } catch (UnknownHostException e) {
            Logger.getInstance().v(TAG, "UnknownHostException during WebService POST to " + url);
            return -1;
        } catch (SocketException e) {
            Logger.getInstance().v(TAG, "SocketException during WebService POST to " + url);
            return -1;
        } catch (IOException e) {
            Logger.getInstance().e(TAG, "IOException during WebService POST to " + url, e);
            return -1;
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Error during WebService POST to " + url + ": ", e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Führt einen GET Request auf den WebService durch und gibt das Ergebnis als String zurück
     *
     * @param methodName der Name der Methode, die vom Server aufgerufen wird
     * @param args die Argumente, die mit dem GET Request mitgesendet werden (abwechselnd Name und Wert)
     */
    private String webServiceGet(String methodName, String... args) {
        // Arguments are consumed in name and value pairs. For example, deviceID, 7,
        // replicationType and an empty string produce deviceID=7&replicationType= as the query.
        Uri.Builder uriBuilder = Uri.parse(webserviceUrl).buildUpon();
        uriBuilder.appendPath("MobileHtml")
                .appendPath("api")
                .appendPath("Delivery")
                .appendPath(methodName);
        for (int i=0; i<args.length; i+=2)
            uriBuilder.appendQueryParameter(args[i], args[i+1]);

        String url = uriBuilder.build().toString();
        Logger.getInstance().v(TAG, "HTTP GET Request to " + url);

        StringBuilder response = new StringBuilder();
        HttpURLConnection connection = null;

        try {
            URL urlObject = new URL(url);
            connection = (HttpURLConnection) urlObject.openConnection();
            connection.setReadTimeout(socketTimeout);
            connection.setConnectTimeout(connectionTimeout);

            // No request method is set, so HttpURLConnection's default, GET, is used.
            connection.setRequestProperty("Authorization-Token", sessionId);
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                httpsConnection.setSSLSocketFactory(new Tls12EnablerFactory(httpsConnection.getSSLSocketFactory()));
            }

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                String responseString = response.toString();

                // A body that is empty, the quoted empty JSON string or the literal null becomes
                // an empty string, which the callers check with isEmpty.
                if (responseString == null || responseString.isEmpty() || "\"\"".equals(responseString) || "null".equals(responseString)) {
                    Logger.getInstance().v(TAG, "Webservice Response was null or empty: " + responseString);
                    return "";
                }
                return response.toString();
            }
            Logger.getInstance().w(TAG, "WebService GET to " + urlObject + " failed: " + responseCode);
            // Nothing is read for a non-200 answer, so this returns an empty string.
            return response.toString();
        } catch (SocketTimeoutException e) {
            Logger.getInstance().v(TAG, "SocketTimeoutException during WebService GET to " + url);
            // If the failure happens while reading, the lines appended so far are returned;
            // otherwise the result is empty.
            return response.toString();
        } catch (UnknownHostException e) {
            Logger.getInstance().v(TAG, "UnknownHostException during WebService GET to " + url);
            return response.toString();
        } catch (SocketException e) {
            Logger.getInstance().v(TAG, "SocketException during WebService GET to " + url);
            return response.toString();
        }  catch (IOException e) {
            Logger.getInstance().e(TAG, "IOException during WebService GET to " + url, e);
            return response.toString();
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Error during WebService GET to " + url + ": ", e);
            return response.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }


    }

    /**
     * Read Logcat and enter anything not yet logged to the log file!
     * How to test:
     * <p>
     * Log.w("One", "AAA");
     * Log.v("Two", "BBB");
     * Log.e("Three", "CCC");
     */
    private void readCatLog() {
        // Each match of MM-DD HH:MM:SS.mmm followed by a space starts one entry; this is the
        // prefix of logcat's time output format.
        Pattern regex = Pattern.compile("[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3} ");
        try {
            // logcat -d prints the current buffer and exits, -v time adds date and time to each
            // entry, and *:E keeps only entries of error priority and above.
            String[] processArray = new String[5];

            processArray[0] = "logcat";
            processArray[1] = "-d";
            processArray[2] = "-v";
            processArray[3] = "time";
            processArray[4] = "*:E";

            Process processLC = Runtime.getRuntime().exec(processArray);


            BufferedReader reader = new BufferedReader(new InputStreamReader(processLC.getInputStream()));

            StringBuilder lc = new StringBuilder();
            String line;
            while ((line = reader.readLine())!= null) {
                // Lines are joined without separators, so entries are found afterwards by their
                // timestamps rather than by line breaks.
                lc.append(line);
            }
            reader.close();
            // waitFor lets the dump finish before the buffer is cleared. Clearing it means the
            // next pass imports only entries logged after this one.
            processLC.waitFor();
            String noDate = lc.toString();
            if (noDate.length() > 27) {
                noDate = noDate.substring(27);
            }
            // Clear the logcat buffer
            new ProcessBuilder().command("logcat", "-c").redirectErrorStream(true).start().waitFor();
            // Divide string into tokens
            Matcher m = regex.matcher(noDate);
            int latest = -1;
            // If found: break appart in valid log chunks and log them
            int head = -1;
            // Each match closes the chunk that the previous match started, and text before the
            // first timestamp is never logged. Example: "T1 a T2 b" logs "T1 a " when T2 is found,
            // and "T2 b" after the loop.
            while (m.find()) {
                head = m.start();
                if (latest >= 0 && head >= 0) {
                    String logLine = noDate.substring(latest, head);
                    extractLogLine(logLine);
                }
                latest = head;
            }

            // Log the last chunk
            if (head > -1) {
                // head keeps the last match position, so this logs the final chunk, or the only
                // one when a single timestamp was found.
                String logLine = noDate.substring(head, noDate.length());
                extractLogLine(logLine);
            }

        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Could not read from CatLog", e);
        }
    }

    /**
     * Parses one time-format logcat entry into timestamp, priority letter, tag, process ID and
     * message, and writes it to Logger as a CatLog entry with the tag as source. A chunk that does
     * not match is reported as an error and dropped. Timestamp.valueOf throws for a malformed
     * date, which reaches readCatLog's catch and ends the import for that pass.
     */
    private void extractLogLine(String line) throws Exception {
        Pattern regexSingleLine = Pattern.compile("^([0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}) ([A-Z]{1})\\/(.+)\\s*\\(([0-9 ]+)\\): (.+)$");
        Matcher m2 = regexSingleLine.matcher(line);
        int level;
        if (!m2.find()) {
            Logger.getInstance().e(TAG, "Could not parse CatLog, no match: " + line);
            return;
        }
        String dateString = m2.group(1);
        // logcat lines have no year, so the current one is used
        Timestamp date = Timestamp.valueOf(Calendar.getInstance().get(Calendar.YEAR)  + "-" + dateString);
        // Letters map to the android.util.Log priority values, from VERBOSE 2 to ERROR 6. Any
        // other letter, such as F, becomes 7, the ASSERT value.
        switch (m2.group(2).charAt(0)) {
            case 'V':
                level = 2;
                break;
            case 'D':
                level = 3;
                break;
            case 'I':
                level = 4;
                break;
            case 'W':
                level = 5;
                break;
            case 'E':
                level = 6;
                break;
            default:
                level = 7;
        }
        String source = m2.group(3);
        // Group 4, the process ID, is not stored.
        String code = m2.group(5);
        LogEntry entry = new LogEntry(date.getTime(), level, "CatLog", code, source);
        Logger.getInstance().log(entry);
    }


    /**
     * Names the Java type of a JSON value. Long, JSONObject.NULL and every other class give
     * Unknown.
     */
    public static String getType(Object element) {
        if (element instanceof JSONArray) {
            return "JSONArray";
        } else if (element instanceof JSONObject) {
            return "JSONObject";
        } else if (element instanceof String) {
            return "String";
        } else if (element instanceof Integer) {
            return "Integer";
        } else if (element instanceof Double) {
            return "Double";
        } else if (element instanceof Boolean) {
            return "Boolean";
        } else {
            return "Unknown";
        }
    }


    /**
     * Posts a status-bar notification that opens the app's activity, looked up as the package's
     * CordovaApp class with its MainActivity as fallback. On Android 8.0 and later the builder
     * needs a channel created by Utilities; earlier versions use the builder without one. Any
     * failure is only logged.
     */
    private void createNotification(String title, String message) {
        try {
            Logger.getInstance().d(TAG, "Notifying App via Navigation Bar");

            int ledColor = Color.argb(255, 255, 86, 0);

            NotificationCompat.Builder mBuilder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelId = Utilities.createNotificationChannel(this);
                mBuilder = new NotificationCompat.Builder(this, channelId);
            } else {
                mBuilder = new NotificationCompat.Builder(this);
            }
            mBuilder.setSmallIcon(Utilities.getNotificationIcon(this))
                    .setContentTitle(title)
                    .setContentText(message);

            Class<?> cls = getClass(getPackageName() + ".CordovaApp");
            Class<?> fallbackCls = getClass(getPackageName() + ".MainActivity");
            if (cls == null) {
                cls = fallbackCls;
            }

            int vibrate = Notification.DEFAULT_VIBRATE;
            int sound = Notification.DEFAULT_SOUND;
            // LED on-time in milliseconds passed to setLights.
            int lights = 5000;

            Intent resultIntent = new Intent(this, cls);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse the same
            // PendingIntent.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setAutoCancel(true);
            mBuilder.setDefaults(vibrate | sound);
            mBuilder.setLights(ledColor, lights, 0);
            // setOnlyAlertOnce keeps sound and vibration from repeating when a notification under
            // the same ID is posted again.
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setTicker(title);

            // Gets an instance of the NotificationManager service
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Builds the notification and issues it under a fixed ID, so it can be updated
            mNotifyMgr.notify(SyncPlugin.APPLICATION_ID, mBuilder.build());
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Could not create a notification", e);
        }
    }

    /**
     * Returns null instead of throwing when the class cannot be loaded; the error goes only to
     * logcat.
     */
    private Class<?> getClass(String name) {
        Class<?> cls = null;
        try {
            cls = Class.forName(name);
        } catch (Exception e) {
            Log.e(TAG, "Could not find class for name \"" + name + "\"", e);
        }
        return cls;
    }
}
