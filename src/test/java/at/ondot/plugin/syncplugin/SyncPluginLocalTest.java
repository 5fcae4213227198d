/*
 * Drives SyncPlugin's local actions end to end through HostRule. Each test calls an action by name
 * with its arguments, then reads the returned Callback with ok() or error(). It then checks the
 * effect on the shared preferences, on the SQLite files under a temporary base folder, on the file
 * system or on Robolectric's shadows. Most tests call init first, since the database and file
 * actions work under the paths it stores. The temporary folder and HostRule's reset of the plugin
 * statics give each test a fresh base path and fresh singletons.
 */
package at.ondot.plugin.syncplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import at.ondot.shippingnetv2.HostRule;
import at.ondot.shippingnetv2.HostRule.Callback;

/** SyncPlugin's local jobs (S1 to S13), through the plugin that Cordova created. */
@RunWith(RobolectricTestRunner.class)
public class SyncPluginLocalTest {
    /**
     * Column list shared by the queries that read the Configuration and Shipment tables back as
     * "ID|JsonContent" rows.
     */
    private static final String ROWS = "ID, JsonContent";

    /**
     * Starts the Cordova host and resets the plugin singletons before each test, so every test
     * gets a freshly created plugin.
     */
    @Rule
    public HostRule host = new HostRule();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Base folder with a trailing slash, the form in which the stored paths are compared; the
     * folder is not created here, and after init it holds .nomedia.
     */
    private String base;
    /**
     * The preferences file the plugin writes, opened through the application context so the tests
     * can read its values back and seed them.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        base = new File(tmp.getRoot(), "shippingnet").getPath() + "/";
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(SyncPlugin.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Runs the action on the plugin named SyncPlugin; args become, in order, the JSONArray that
     * execute receives.
     */
    private Callback sync(String action, Object... args) throws Exception {
        return host.execute("SyncPlugin", action, args);
    }

    /**
     * Calls init with the base path and the upload folder name and returns its OK message, "1" on
     * the first run and "0" after.
     */
    private String init() throws Exception {
        return sync("init", base, "upload").ok();
    }

    @Test
    public void initStoresThePathsAndReportsOnlyTheFirstRun() throws Exception {
        // The first call reports 1; each stored path is derived from base, e.g. upload becomes
        // base + "upload/", and every database file sits directly in base.
        assertEquals("1", init());
        assertTrue(new File(base, ".nomedia").exists());
        assertEquals(base, prefs.getString("basePath", null));
        assertEquals(base + "upload/", prefs.getString("uploadFolderPath", null));
        assertEquals(base + "Log.db", prefs.getString("logDatabasePath", null));
        assertEquals(base + "System.db", prefs.getString("systemDatabasePath", null));
        assertEquals(base + "GPS.db", prefs.getString("gpsDatabasePath", null));
        assertEquals(base + "Exceptions.csv", prefs.getString("logfilePath", null));
        // A second init on the same base reports 0.
        assertEquals("0", init());
    }

    @Test
    public void logToDBWritesARow() throws Exception {
        init();
        // Arguments map in order to Timestamp, Loglevel, Source, Message and AdditionalInfo;
        // filtering on Source = 'app' keeps the check to this one row even if other rows exist.
        sync("logToDB", 1234L, 4, "app", "hello", "extra").ok();
        assertEquals(List.of("1234|4|app|hello|extra"),
                HostRule.query(base + "Log.db", "SELECT Timestamp, Loglevel, Source, Message, AdditionalInfo FROM Log WHERE Source = 'app'"));
    }

    @Test
    public void modulesAreInsertedReadUpdatedAndDeleted() throws Exception {
        init();
        sync("insertModule", new JSONObject("{\"ModuleID\":\"tour\"}")).ok();
        // getModules returns JSON array text of rows with ID and JsonContent, and the content is
        // the module object serialized as given.
        JSONObject module = new JSONArray(sync("getModules").ok()).getJSONObject(0);
        assertEquals("{\"ModuleID\":\"tour\"}", module.getString("JsonContent"));

        // The row ID assigned on insert is the key for update and delete.
        int id = module.getInt("ID");
        sync("updateModule", id, new JSONObject("{\"ModuleID\":\"depot\"}")).ok();
        // Read straight from System.db, to show that the update replaced JsonContent under the
        // same ID.
        assertEquals(List.of(id + "|{\"ModuleID\":\"depot\"}"), HostRule.query(base + "System.db", "SELECT " + ROWS + " FROM Configuration"));

        sync("deleteModule", id).ok();
        // After the delete the list is an empty array, not an error.
        assertEquals("[]", sync("getModules").ok());
    }

    @Test
    public void togglingAModuleToDefaultClearsEveryOtherDefault() throws Exception {
        init();
        sync("insertModule", new JSONObject("{\"ModuleID\":\"a\",\"IsDefault\":true}")).ok();
        sync("insertModule", new JSONObject("{\"ModuleID\":\"b\",\"IsDefault\":false}")).ok();
        // json_extract gives 1 or 0 for JSON true or false, one value per module in ID order.
        String defaults = "SELECT json_extract(JsonContent, '$.IsDefault') FROM Configuration ORDER BY ID";

        // Toggling b (ID 2) makes it the default and clears a, so the values go from 1,0 to 0,1.
        sync("toggleModuleAsDefault", 2).ok();
        assertEquals(List.of("0", "1"), HostRule.query(base + "System.db", defaults));

        // Toggling the default module again turns it off and leaves no default at all.
        sync("toggleModuleAsDefault", 2).ok();
        assertEquals(List.of("0", "0"), HostRule.query(base + "System.db", defaults));

        // An ID with no row comes back as an error naming ConfigurationException.
        assertTrue(sync("toggleModuleAsDefault", 99).error().contains("ConfigurationException"));
    }

    /**
     * Opens the database for module ID 7 of type tour; the tour7 folder must exist first, the
     * database is created inside it as 7.db, and createTable then adds the Shipment table the
     * tests use.
     */
    private void openModuleDb() throws Exception {
        init();
        assertTrue(new File(base + "tour7").mkdirs());
        sync("initializeModuleDB", 7, "tour").ok();
        sync("createTable", "CREATE TABLE Shipment (ID INTEGER PRIMARY KEY, JsonContent TEXT)").ok();
    }

    @Test
    public void moduleDatabaseRowsAreWrittenQueriedAndDeleted() throws Exception {
        openModuleDb();
        // The module database path is the module folder plus the ID, e.g. tour7/7.db.
        assertEquals(base + "tour7/7.db", prefs.getString("moduleDatabasePath", null));
        JSONArray columns = new JSONArray("[\"ID\",\"JsonContent\"]");

        sync("insertEntry", "Shipment", new JSONObject("{\"ID\":1,\"N\":\"a\"}")).ok();
        // insertOrReplaceEntry on an existing ID overwrites row 1, while insertEntry adds row 2;
        // JsonContent holds the whole object text.
        sync("insertOrReplaceEntry", "Shipment", new JSONObject("{\"ID\":1,\"N\":\"b\"}")).ok();
        sync("insertEntry", "Shipment", new JSONObject("{\"ID\":2,\"N\":\"c\"}")).ok();
        assertEquals("[{\"ID\":1,\"JsonContent\":\"{\\\"ID\\\":1,\\\"N\\\":\\\"b\\\"}\"},"
                + "{\"ID\":2,\"JsonContent\":\"{\\\"ID\\\":2,\\\"N\\\":\\\"c\\\"}\"}]", sync("getEntries", "Shipment", columns).ok());

        // The where clause uses ? placeholders bound in order from the JSONArray; here row 2 gets
        // N = d.
        sync("updateEntries", "Shipment", new JSONObject("{\"ID\":2,\"N\":\"d\"}"), "ID = ?", new JSONArray("[2]")).ok();
        sync("deleteEntries", "Shipment", "ID = ?", new JSONArray("[1]")).ok();
        assertEquals("[{\"ID\":2,\"JsonContent\":\"{\\\"ID\\\":2,\\\"N\\\":\\\"d\\\"}\"}]",
                sync("getEntries", "Shipment", columns, "ID = ?", new JSONArray("[2]")).ok());
        // A filter that matches no row yields an empty array.
        assertEquals("[]", sync("getEntries", "Shipment", columns, "ID = ?", new JSONArray("[1]")).ok());

        // The database is closed before it is read through a separate connection, which shows the
        // rows were kept after closing.
        sync("closeModuleDB").ok();
        assertEquals(List.of("2|{\"ID\":2,\"N\":\"d\"}"), HostRule.query(base + "tour7/7.db", "SELECT " + ROWS + " FROM Shipment"));
    }

    /** Waits until the thread has ended or waits for a lock on entering a method of owner. */
    private static void awaitEndOrLockIn(Thread thread, Class<?> owner) throws InterruptedException {
        // Polls up to 400 times every 5 ms, about two seconds, then returns without failing; the
        // later joins and assertions decide the test.
        for (int i = 0; i < 400; i++) {
            StackTraceElement[] stack = thread.getStackTrace();
            // && binds before ||, so this means either terminated, or blocked with the top stack
            // frame in owner, that is, waiting for a monitor inside that class.
            if (thread.getState() == Thread.State.TERMINATED || thread.getState() == Thread.State.BLOCKED
                    && stack.length > 0 && stack[0].getClassName().equals(owner.getName())) {
                return;
            }
            Thread.sleep(5);
        }
    }

    @Test
    public void closingTheModuleDatabaseWaitsForARunningShipmentBatch() throws Exception {
        openModuleDb();
        ModuleHandler handler = ModuleHandler.getInstance();
        // One insert operation in the shape processShipments takes: Operation, ID and JsonContent.
        ContentValues shipment = new ContentValues();
        shipment.put("Operation", "Insert");
        shipment.put("ID", 9);
        shipment.put("JsonContent", "{\"ID\":9}");
        // The batch thread collects its exceptions here, because a throw inside that thread would
        // not fail the test.
        List<Exception> failures = new ArrayList<>();
        Thread batch = new Thread(() -> {
            try {
                handler.processShipments("Shipment", new ContentValues[]{shipment});
            } catch (Exception e) {
                failures.add(e);
            }
        });
        // close runs on its own thread so the test can see it block while the batch is paused.
        Thread closer = new Thread(handler::close);
        // Holding the Logger stops the batch at its first log line, inside its transaction.
        synchronized (Logger.class) {
            // The batch starts only while this thread holds Logger.class, so it stops at its first
            // entry into the Logger.
            batch.start();
            awaitEndOrLockIn(batch, Logger.class);
            // close starts only once the batch is paused; the wait returns when close is blocked
            // in ModuleHandler behind the batch, or after about two seconds.
            closer.start();
            awaitEndOrLockIn(closer, ModuleHandler.class);
        }
        // Leaving the synchronized block frees the batch, which can finish before close goes on;
        // both joins are capped at five seconds.
        batch.join(5000);
        closer.join(5000);
        assertEquals(List.of(), failures);
        // Row 9 is in the file, so close neither cut off nor rolled back the running batch.
        assertEquals(List.of("9"), HostRule.query(base + "tour7/7.db", "SELECT ID FROM Shipment"));
    }

    @Test
    public void moduleDatabaseRefusesUndefinedNamesAndMalformedWhereClauses() throws Exception {
        openModuleDb();
        JSONArray columns = new JSONArray("[\"ID\"]");
        // A module named undefined and a module ID of 0 are each refused with their own message.
        assertTrue(sync("initializeModuleDB", 7, "undefined").error().contains("ModuleID is undefined"));
        assertTrue(sync("initializeModuleDB", 0, "tour").error().contains("Missing Module ID"));
        // The literal table name undefined is refused by read, update and delete alike.
        assertTrue(sync("getEntries", "undefined", columns).error().contains("Table name is undefined"));
        assertTrue(sync("updateEntries", "undefined", new JSONObject()).error().contains("Table name is undefined"));
        assertTrue(sync("deleteEntries", "undefined").error().contains("Table name is undefined"));
        // A where clause that is not a string, or arguments that are not a JSONArray, give
        // Incorrect Syntax.
        assertTrue(sync("getEntries", "Shipment", columns, 5, new JSONArray("[1]")).error().contains("Incorrect Syntax"));
        assertTrue(sync("deleteEntries", "Shipment", "ID = ?", "1").error().contains("Incorrect Syntax"));
        // insertEntry with no arguments fails on the empty argument array.
        assertTrue(sync("insertEntry").error().contains("JSON Array has no parameters"));
    }

    /**
     * Builds a ZIP in the temporary folder in which every entry holds "content of " plus its own
     * name, so extracted files can be checked against their paths.
     */
    private File zip(String... entries) throws IOException {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(("content of " + entry).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void unzipPackageReplacesTheOldPackageButKeepsTheModuleDatabase() throws Exception {
        init();
        String target = base + "tour7/";
        assertTrue(new File(target + "old").mkdirs());
        // A module database and an old file already sit in the target, as left by an earlier
        // package.
        Files.writeString(new File(target + "7.db").toPath(), "db");
        Files.writeString(new File(target + "old/app.js").toPath(), "old");
        File zip = zip("index.html", "js/app.js");

        // The third argument true is passed through, and the callback then yields progress results
        // that are kept open before the final one.
        Callback callback = sync("unzipPackage", zip.getPath(), target, true);
        List<JSONObject> progress = new ArrayList<>();
        PluginResult result;
        // Kept results are progress objects, and the first result that is not kept is the final
        // one.
        while ((result = callback.next()).getKeepCallback()) {
            progress.add(new JSONObject(result.getMessage()));
        }
        // The final message is "2", as many as the zip has entries, and three progress updates
        // came before it.
        assertEquals("2", result.getMessage());
        assertEquals(3, progress.size());
        // Progress counts bytes of the zip file: total is its length, and loaded grows from above
        // 0 to the full length in the last update.
        assertEquals(zip.length(), progress.get(0).getLong("total"));
        assertTrue(progress.get(0).getLong("loaded") > 0);
        assertEquals(zip.length(), progress.get(2).getLong("loaded"));

        assertEquals("content of index.html", Files.readString(new File(target + "index.html").toPath()));
        assertEquals("content of js/app.js", Files.readString(new File(target + "js/app.js").toPath()));
        // The old package files are gone, but the module database 7.db survives the replacement.
        assertFalse(new File(target + "old/app.js").exists());
        assertTrue(new File(target + "7.db").exists());
    }

    @Test
    public void unzipPackageRefusesNoZipNoIndexAndEntriesOutsideTheTarget() throws Exception {
        init();
        String target = base + "tour7/";
        File notZip = tmp.newFile();
        Files.writeString(notZip.toPath(), "plain text");
        // Errors come back as JSON strings, hence the quotes; a file that is not a ZIP fails on
        // its header.
        assertEquals("\"No ZIP header found\"", sync("unzipPackage", notZip.getPath(), target).error());
        // index.html must be at the zip root, and one under www/ does not count.
        assertEquals("\"No index file found\"", sync("unzipPackage", zip("www/index.html").getPath(), target).error());
        // An entry whose path leaves the target through .. is refused, and nothing is written to
        // base.
        assertTrue(sync("unzipPackage", zip("index.html", "../evil.txt").getPath(), target).error().contains("outside of the target"));
        assertFalse(new File(base + "evil.txt").exists());
    }

    @Test
    public void clearCacheDeletesCachedFilesAndKeepsFolders() throws Exception {
        // The folder lies in the activity's cache folder, so this action needs no init.
        File folder = new File(host.activity.getCacheDir(), "sub");
        assertTrue(folder.mkdirs());
        File cached = new File(folder, "a.bin");
        Files.writeString(cached.toPath(), "x");

        // Files in the cache tree are deleted but the folders stay, and the WebView cache is
        // cleared including its disk files.
        sync("clearCache").ok();
        assertFalse(cached.exists());
        assertTrue(folder.isDirectory());
        WebView webView = (WebView) host.webView.getView();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
    }

    @Test
    public void showToastShowsTheMessage() throws Exception {
        // The duration constant is passed through to the toast.
        sync("showToast", "Saved", Toast.LENGTH_LONG).ok();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    /**
     * Runs printLabels against a one-connection server on the loopback address and returns the
     * strings it received, in order.
     */
    private List<String> print(boolean interleaved) throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the plugin's one connection.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            JSONObject address = new JSONObject().put("IPAddress", "localhost").put("Port", printer.getLocalPort());
            // Two label lines in two copies; the last argument picks interleaved or grouped order.
            Callback callback = sync("printLabels", address, new JSONArray("[\"^XA^CI6\",\"^XZ\"]"), 2, interleaved);
            List<String> lines = new ArrayList<>();
            // The plugin's output is read as readUTF frames, a 2-byte length followed by the text,
            // until the plugin closes the connection and readUTF meets the end of the stream.
            try (Socket socket = printer.accept(); DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    lines.add(in.readUTF());
                }
            } catch (EOFException end) {
                // The OK result is checked only once the stream has ended.
                callback.ok();
            }
            return lines;
        }
    }

    @Test
    public void printLabelsSendsEachCopyInterleavedOrNot() throws Exception {
        // Interleaved sends each copy whole, one line after the other, while grouped repeats each
        // line for all copies before the next; in both, ^CI6 in the first line arrives as ^CI28.
        assertEquals(List.of("^XA^CI28", "^XZ", "^XA^CI28", "^XZ"), print(true));
        assertEquals(List.of("^XA^CI28", "^XA^CI28", "^XZ", "^XZ"), print(false));

        int closedPort;
        // Binding a server and closing it again leaves a loopback port that nobody listens on.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = unused.getLocalPort();
        }
        JSONObject unreachable = new JSONObject().put("IPAddress", "localhost").put("Port", closedPort);
        // Connecting to it fails, and the error names ConnectException.
        assertTrue(sync("printLabels", unreachable, new JSONArray("[\"^XZ\"]"), 1, false).error().contains("ConnectException"));
    }

    @Test
    public void getFreeDiskSpaceGivesTheAvailableBytesUnderBasePath() throws Exception {
        init();
        // The shadow reports 100 blocks, 20 free and 10 available for the base path; the result is
        // available blocks times block size, so 10 * BLOCK_SIZE.
        ShadowStatFs.registerStats(base, 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, new JSONObject(sync("getFreeDiskSpace").ok()).getLong("DiskUsageInByte"));
    }

    @Test
    public void registeredCallbackGetsUpdatesAndConfirmClearsThePendingOne() throws Exception {
        init();
        // The registered callback's first result is kept open, so later updates can reuse the same
        // callback.
        Callback updates = sync("registerForUpdates");
        assertTrue(updates.next().getKeepCallback());

        // With a callback registered, notifyApp returns true and sends type, message, id and arg
        // as one JSON object, again kept open.
        assertTrue(SyncPlugin.notifyApp("Transport", "Transport erhalten", 5, new JSONObject().put("k", "v")));
        PluginResult update = updates.next();
        assertTrue(update.getKeepCallback());
        assertEquals("{\"type\":\"Transport\",\"message\":\"Transport erhalten\",\"id\":5,\"arg\":{\"k\":\"v\"}}", update.getMessage());

        // Seeds a pending notification of type Transport, with its argument stored under the
        // openNotificationArg_ prefix.
        prefs.edit().putBoolean("openNotificationTimeout", true).putString("openNotificationType", "Transport")
                .putString("openNotificationArg_k", "v").commit();
        // Confirming a different type leaves the pending notification alone.
        sync("confirm", "Shipment").ok();
        assertTrue(prefs.getBoolean("openNotificationTimeout", false));
        // The type match ignores case: transport clears the flag, the type and the argument key.
        sync("confirm", "transport").ok();
        assertFalse(prefs.contains("openNotificationTimeout"));
        assertFalse(prefs.contains("openNotificationType"));
        assertFalse(prefs.contains("openNotificationArg_k"));
    }

    @Test
    public void removeNotificationCancelsTheApplicationsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification under the plugin's APPLICATION_ID and one under another ID.
        manager.notify(SyncPlugin.APPLICATION_ID, new Notification.Builder(app, "channel").build());
        manager.notify(7, new Notification.Builder(app, "channel").build());

        sync("removeNotification").ok();
        // Only the APPLICATION_ID notification is cancelled, and the one with ID 7 stays.
        assertEquals(1, shadowOf(manager).size());
        assertTrue(shadowOf(manager).getNotification(7) != null);
    }

    /**
     * Builds a GPS fix with the given time, accuracy and latitude; longitude, speed 10 and bearing
     * 90 are the same for every fix.
     */
    private static Location fix(long time, float accuracy, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setAccuracy(accuracy);
        location.setLatitude(latitude);
        location.setLongitude(16.37);
        location.setSpeed(10);
        location.setBearing(90);
        return location;
    }

    @Test
    public void gpsFixesAreTakenStoredAndDroppedWhenStopped() throws Exception {
        init();
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Sticky battery broadcast with level 40 on scale 50, which the stored rows show as 80
        // percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));

        // 5000.25 splits into an interval of 5000 ms and, from the fraction times 100, an accuracy
        // limit of 25.
        sync("startGps", 5000.25).ok();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        assertEquals(5000L, started.getLongExtra(LocationService.LOCATION_MANAGER_INTERVAL, 0));
        assertEquals(25f, prefs.getFloat("GPSAccuracy", 0), 0f);

        // Started with the intent it was given, the service goes into the foreground and requests
        // GPS updates at that interval.
        LocationService service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        assertEquals(5000L, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        long now = System.currentTimeMillis();
        // Accuracies 10, 30 and 5 are checked against the limit 25, so the second fix is dropped
        // and latitudes 48.1 and 48.3 are stored.
        for (Location fix : new Location[]{fix(now - 2000, 10, 48.1), fix(now - 1000, 30, 48.2), fix(now, 5, 48.3)}) {
            // Each fix comes five seconds of looper time after the last one, matching the 5000 ms
            // interval, and carries the current elapsed realtime.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("48.1|80", "48.3|80"), HostRule.query(base + "GPS.db", "SELECT Latitude, BatteryLevel FROM GPS ORDER BY Timestamp"));

        // The current position is the last stored fix: its time, its latitude, its longitude under
        // Logitude, its speed of 10 m/s reported as 36 (times 3.6) and its bearing as Heading.
        JSONObject position = new JSONObject(sync("getCurrentPosition").ok());
        assertEquals(now, position.getLong("SysDateCreated"));
        assertEquals(48.3, position.getDouble("Latitude"), 0);
        assertEquals(16.37, position.getDouble("Logitude"), 0);
        assertEquals(36, position.getDouble("Speed"), 0.001);
        assertEquals(90, position.getDouble("Heading"), 0);

        // stopGps stops the service and deletes the stored fixes; the location request is removed
        // only when the service is destroyed.
        sync("stopGps").ok();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(List.of(), HostRule.query(base + "GPS.db", "SELECT ID FROM GPS"));
        service.onDestroy();
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void startGpsFailsWhenGpsIsOff() throws Exception {
        init();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With the GPS provider off, startGps fails with GpsNotEnabledException, and no position
        // is available.
        assertTrue(sync("startGps", 5000.25).error().contains("GpsNotEnabledException"));
        assertTrue(sync("getCurrentPosition").error().contains("GpsHandlerException"));
    }
}
