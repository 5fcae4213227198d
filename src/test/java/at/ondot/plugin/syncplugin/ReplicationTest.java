/*
 * Robolectric tests that drive SyncPlugin actions through HostRule against a local web service
 * object, then check its recorded requests, the shared preferences, the SQLite files under a
 * temporary folder and the scheduled alarms. setUp initialises the plugin with a fresh base
 * directory before each test. startSession builds the tour7 module database and starts a session
 * for device 5. runReplication starts ReplicationService and waits for it to stop itself. Tests
 * that sync data register for updates and read the callback's results in the order replication
 * produced them.
 */
package at.ondot.plugin.syncplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import at.ondot.shippingnetv2.HostRule;
import at.ondot.shippingnetv2.HostRule.Callback;
import at.ondot.webservice.WebServiceStandIn;

/** SyncPlugin's background jobs (S14 to S19), with the web service stand-in as the server. */
@RunWith(RobolectricTestRunner.class)
public class ReplicationTest {
    /**
     * The server's upload key turns each underscore in this name into a backslash folder
     * separator, giving Photo\<digits>\<uuid>.jpg.
     */
    private static final String PHOTO = "Photo_20261217_aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee.jpg";

    @Rule
    public HostRule host = new HostRule();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private WebServiceStandIn server;
    private SharedPreferences prefs;
    private String base;
    private String moduleDb;

    @Before
    public void setUp() throws Exception {
        server = new WebServiceStandIn();
        prefs = app.getSharedPreferences(SyncPlugin.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // Each test gets its own folder, so database files and the upload directory never carry
        // over between tests; the trailing slash lets paths be appended directly.
        base = new File(tmp.getRoot(), "shippingnet").getPath() + "/";
        moduleDb = base + "tour7/7.db";
        // Runs before every test, so each action below sees a plugin initialised with this base
        // path and the upload folder name.
        sync("init", base, "upload").ok();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Callback sync(String action, Object... args) throws Exception {
        return host.execute("SyncPlugin", action, args);
    }

    private JSONObject session(int deviceId) throws Exception {
        // DeviceID 5 is accepted while 0 is refused; the log-size test lowers LoglevelMaxSize on
        // this object to force an export.
        return new JSONObject().put("DeviceID", deviceId).put("UserID", "driver1").put("SessionID", "s-1")
                .put("WebserviceBasePath", server.getBaseUrl()).put("LoglevelToTransfer", 4)
                .put("LoglevelMaxSize", 100000).put("LoginType", "driver");
    }

    /** The module database with its tables, made as the app makes them, and a started session. */
    private void startSession() throws Exception {
        // The folder must be newly created here; the module database lives at tour7/7.db inside
        // it.
        assertTrue(new File(base + "tour7").mkdirs());
        sync("initializeModuleDB", 7, "tour").ok();
        for (String table : new String[]{"DataToSend", "Transport", "Shipment"}) {
            // Every table uses the ID plus JsonContent layout that the queries below read back.
            sync("createTable", "CREATE TABLE " + table + " (ID INTEGER PRIMARY KEY, JsonContent TEXT)").ok();
        }
        sync("startService", session(5)).ok();
    }

    /** Runs ReplicationService as Android does: started with its intent, handled on its worker thread. */
    private void runReplication() throws Exception {
        // startCommand calls onStartCommand with flags 0 and start id 1; the actual work continues
        // on the service's worker thread.
        ReplicationService service = Robolectric.buildService(ReplicationService.class, new Intent(app, ReplicationService.class))
                .create().startCommand(0, 1).get();
        // Polls up to 400 times at 25 ms each, about 10 s, for stopSelf; the assertion that
        // follows fails the test if the service never stops.
        for (int i = 0; i < 400 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(25);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Idling the main looper delivers work posted to the main thread during replication before
        // the assertions read it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startServiceStoresTheSessionAndSetsTheRepeatingAlarm() throws Exception {
        sync("startService", session(5)).ok();
        assertEquals(5, prefs.getInt("deviceId", 0));
        assertEquals("driver1", prefs.getString("userId", null));
        assertEquals(server.getBaseUrl(), prefs.getString("webServiceBasePath", null));
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The repeating alarm fires every 90000 ms (90 s) and targets ReplicationReceiver through
        // its PendingIntent.
        assertEquals(90000, alarm.getIntervalMs());
        assertEquals(ReplicationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // A DeviceID of 0 is rejected with an error.
        assertTrue(sync("startService", session(0)).error().contains("Did not receive valid DeviceID"));
    }

    @Test
    public void stopServiceCancelsTheAlarmAndClearsTheSession() throws Exception {
        sync("startService", session(5)).ok();
        sync("stopService").ok();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // stopService resets deviceId to 0 and sessionId to an empty string instead of removing
        // them, and it marks the background service as stopped.
        assertEquals(0, prefs.getInt("deviceId", -1));
        assertEquals("", prefs.getString("sessionId", null));
        assertTrue(prefs.getBoolean("isBackgroundServiceStopped", false));
    }

    @Test
    public void syncNowStartsTheReplicationServiceThroughTheReceiver() throws Exception {
        // syncNow reaches ReplicationService only through the receiver, which runs once the main
        // looper idles.
        sync("syncNow").ok();
        ShadowLooper.idleMainLooper();
        assertEquals(ReplicationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void replicationSendsDataFetchesTheTransportAndItsShipmentsAndUploadsFiles() throws Exception {
        startSession();
        Callback updates = sync("registerForUpdates");
        // next() discards the callback's first result, so the ok() calls below read the updates
        // that replication sends.
        updates.next();
        sync("insertEntry", "DataToSend", new JSONObject().put("Type", "Message").put("Direction", "TS")
                .put("Data", new JSONArray().put(new JSONObject().put("Body", "hi")))).ok();
        // The server hands out transport 42, which replication stores in the Transport table and
        // in the transportId preference.
        server.queueTransport(new JSONObject().put("ID", 42).put("Name", "Vienna"));
        File upload = new File(base + "upload/" + PHOTO);
        assertTrue(upload.getParentFile().mkdirs());
        Files.writeString(upload.toPath(), "jpeg");
        // A name without the UUID part is still uploaded, with its digit group used as both the
        // folder name and the file name.
        File withoutUuid = new File(base + "upload/Photo_20261217.jpg");
        Files.writeString(withoutUuid.toPath(), "png");

        runReplication();
        Map<String, String> record = server.getRecords().values().iterator().next();
        assertEquals("Message", record.get("Type"));
        assertEquals("TS", record.get("Direction"));
        assertEquals("[{\"Body\":\"hi\"}]", record.get("Data"));
        // A posted row is deleted from DataToSend, and each uploaded file is deleted locally.
        assertEquals(List.of(), HostRule.query(moduleDb, "SELECT ID FROM DataToSend"));
        assertEquals(List.of("{\"ID\":42,\"Name\":\"Vienna\"}"), HostRule.query(moduleDb, "SELECT JsonContent FROM Transport"));
        assertEquals(42, prefs.getInt("transportId", 0));
        assertEquals("Transport", new JSONObject(updates.ok()).getString("type"));
        assertArrayEquals("jpeg".getBytes(StandardCharsets.UTF_8), server.getUploads().get("Photo\\20261217\\aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee.jpg"));
        assertFalse(upload.exists());
        assertArrayEquals("png".getBytes(StandardCharsets.UTF_8), server.getUploads().get("Photo\\20261217\\20261217.jpg"));
        assertFalse(withoutUuid.exists());

        // After Transport is confirmed, the queued Shipment replication for device 5 is inserted
        // on the next run and its id is gone from the server's list.
        sync("confirm", "Transport").ok();
        JSONObject shipment = new JSONObject().put("ID", 9).put("TransportID", 42).put("Operation", "Insert");
        int replication = server.queueReplication(5, "Shipment", new JSONArray().put(shipment));
        runReplication();
        assertEquals(List.of(shipment.toString()), HostRule.query(moduleDb, "SELECT JsonContent FROM Shipment WHERE ID = 9"));
        assertFalse(server.getReplicationIds().contains(replication));
        assertEquals("Shipment", new JSONObject(updates.ok()).getString("type"));
    }

    @Test
    public void aRejectedPostKeepsTheRowAndARefusedUploadRenamesTheFile() throws Exception {
        startSession();
        sync("insertEntry", "DataToSend", new JSONObject().put("Type", "Message").put("Direction", "TS").put("Data", "x")).ok();
        File upload = new File(base + "upload/" + PHOTO);
        assertTrue(upload.getParentFile().mkdirs());
        Files.writeString(upload.toPath(), "jpeg");
        // Both the next data post and the next file upload are refused.
        server.refuseNextPost();
        server.refuseNextUpload("Upload failed");

        runReplication();
        // The refused row stays in DataToSend for a later attempt, and LastReplicationError is set
        // to a positive value.
        assertEquals(1, HostRule.query(moduleDb, "SELECT ID FROM DataToSend").size());
        assertTrue(prefs.getLong("LastReplicationError", 0) > 0);
        assertFalse(upload.exists());
        // A refused upload renames the file with a .1 counter before the extension, so .jpg
        // becomes .1.jpg, and nothing reaches the server.
        assertTrue(new File(base + "upload/" + PHOTO.replace(".jpg", ".1.jpg")).exists());
        assertTrue(server.getUploads().isEmpty());
    }

    @Test
    public void transferLogUploadsTheExportedLog() throws Exception {
        assertTrue(new File(base + "upload").mkdirs());
        // Two entries are logged at levels 6 and 2; transferLog with level 6 exports the first and
        // leaves the second.
        sync("logToDB", 1000L, 6, "app", "disk full", "").ok();
        sync("logToDB", 2000L, 2, "app", "verbose", "").ok();

        // The first argument also names the CSV entry inside the zip, 5.csv.
        sync("transferLog", 5, server.getBaseUrl(), 6).ok();
        Map.Entry<String, byte[]> log = server.getUploads().entrySet().iterator().next();
        // The key is Log\<serial>\Log_ followed by eight digits, a hyphen, six digits and .zip.
        assertTrue(log.getKey(), log.getKey().matches("Log\\\\" + Build.SERIAL + "\\\\Log_\\d{8}-\\d{6}\\.zip"));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(log.getValue()))) {
            assertEquals("5.csv", zip.getNextEntry().getName());
            String csv = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            // Rows are semicolon-separated, with the fields in the order logToDB received them and
            // an empty last field.
            assertTrue(csv, csv.contains("1000;6;app;disk full;"));
            assertFalse(csv, csv.contains("verbose"));
        }
        // Only the exported entry is removed from Log.db; the verbose one stays.
        assertEquals(List.of("verbose"), HostRule.query(base + "Log.db", "SELECT Message FROM Log WHERE Source = 'app'"));
    }

    @Test
    public void everyReplicationTypeIsUnpackedConfirmedAndNotifiedInTheBackground() throws Exception {
        startSession();
        assertTrue(new File(base + "upload").mkdirs());
        // Transport 42 and shipments 9 and 10 exist locally before the queued replications change
        // them.
        sync("insertEntry", "Transport", new JSONObject().put("ID", 42)).ok();
        sync("insertEntry", "Shipment", new JSONObject().put("ID", 9)).ok();
        sync("insertEntry", "Shipment", new JSONObject().put("ID", 10)).ok();
        Callback updates = sync("registerForUpdates");
        updates.next();
        JSONObject update = new JSONObject().put("ID", 9).put("TransportID", 42).put("Operation", "Update");
        JSONObject delete = new JSONObject().put("ID", 10).put("TransportID", 42).put("Operation", "Delete");
        // This shipment belongs to transport 99 instead of the current 42, so it is not stored,
        // and the Shipment table ends up with only the updated row 9 after row 10 is deleted.
        JSONObject foreign = new JSONObject().put("ID", 11).put("TransportID", 99).put("Operation", "Insert");
        server.queueReplication(5, "Shipment", new JSONArray().put(update).put(delete));
        server.queueReplication(5, "Shipment", new JSONArray().put(foreign));
        server.queueReplication(5, "TransportStatus", new JSONArray().put(new JSONObject().put("ID", 42).put("StatusID", "3")));
        server.queueReplication(5, "Message", new JSONArray().put(new JSONObject().put("Body", "Call me")
                .put("Sender", new JSONObject().put("UserName", "dispatch"))));
        // An empty LogRequest makes replication upload the log, as the Log upload key checked
        // below shows.
        server.queueReplication(5, "LogRequest", new JSONArray());
        // The activity is paused so the run happens with the app in the background; the
        // notification checked at the end is raised in this state.
        host.controller.pause();

        runReplication();
        // Every queued replication id is gone from the server afterwards.
        assertEquals(List.of(), server.getReplicationIds());
        assertEquals(List.of(update.toString()), HostRule.query(moduleDb, "SELECT JsonContent FROM Shipment"));
        // Updates arrive in this order: Transport; TransportStatus with the id and its arg;
        // Message with the body under Message and the sender's UserName under User; then Shipment.
        assertEquals("Transport", new JSONObject(updates.ok()).getString("type"));
        JSONObject status = new JSONObject(updates.ok());
        assertEquals("TransportStatus", status.getString("type"));
        assertEquals(42, status.getInt("id"));
        assertEquals("3", status.getJSONObject("arg").getString("StatusID"));
        JSONObject message = new JSONObject(updates.ok());
        assertEquals("Message", message.getString("type"));
        assertEquals("Call me", message.getJSONObject("arg").getString("Message"));
        assertEquals("dispatch", message.getJSONObject("arg").getString("User"));
        assertEquals("Shipment", new JSONObject(updates.ok()).getString("type"));
        assertTrue(server.getUploads().keySet().iterator().next().startsWith("Log\\" + Build.SERIAL + "\\Log_"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first active notification carries this title after the Shipment replication.
        assertEquals("Sendungsliste aktualisiert", shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentTitle());
    }

    @Test
    public void gpsFixesAreExportedAndGpsTurnedOffIsReported() throws Exception {
        startSession();
        Callback updates = sync("registerForUpdates");
        updates.next();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // startGps gets a fractional interval; the fixes themselves are stored directly through
        // GPSHandler instead of arriving from the location service.
        sync("startGps", 5000.25).ok();
        long now = System.currentTimeMillis();
        // Two fixes a second apart are stored, but the export holds a single entry with battery
        // level 80, and one GPS row stays in GPS.db.
        for (long time : new long[]{now - 1000, now}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setTime(time);
            fix.setAccuracy(5);
            GPSHandler.getInstance().insertPosition(fix, 80);
        }

        runReplication();
        // This run writes the fixes into DataToSend as a DeviceInfoList row, and the next run
        // posts it.
        JSONObject export = new JSONObject(HostRule.query(moduleDb, "SELECT JsonContent FROM DataToSend").get(0));
        assertEquals("DeviceInfoList", export.getString("Type"));
        assertEquals(1, export.getJSONArray("Data").length());
        assertEquals(80, export.getJSONArray("Data").getJSONObject(0).getInt("BatteryState"));
        assertEquals(1, HostRule.query(base + "GPS.db", "SELECT ID FROM GPS").size());

        // With the GPS provider switched off, the next run posts the DeviceInfoList and reports a
        // GPS update to the app.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        runReplication();
        assertEquals("DeviceInfoList", server.getRecords().values().iterator().next().get("Type"));
        assertEquals("GPS", new JSONObject(updates.ok()).getString("type"));
    }

    @Test
    public void theLogIsExportedAndUploadedWhenItGrowsTooBig() throws Exception {
        startSession();
        assertTrue(new File(base + "upload").mkdirs());
        // Restarting the session with LoglevelMaxSize 1 makes any logged entry exceed the limit,
        // so the next replication exports and uploads the log and deletes the app entries from
        // Log.db.
        sync("startService", session(5).put("LoglevelMaxSize", 1)).ok();
        sync("logToDB", 1000L, 6, "app", "disk full", "").ok();

        runReplication();
        assertTrue(server.getUploads().keySet().iterator().next().startsWith("Log\\" + Build.SERIAL + "\\Log_"));
        assertEquals(List.of(), HostRule.query(base + "Log.db", "SELECT ID FROM Log WHERE Source = 'app'"));
    }

    @Test
    public void bootIsLoggedAndShutdownRemovesAnOpenSession() throws Exception {
        startSession();
        // Registers the tour module with client 7 and open session s-1, which the shutdown
        // handling then acts on.
        sync("insertModule", new JSONObject().put("ModuleID", "tour").put("ClientID", 7).put("SessionID", "s-1")).ok();
        sync("insertEntry", "Transport", new JSONObject().put("ID", 42)).ok();
        sync("insertEntry", "Shipment", new JSONObject().put("ID", 9)).ok();

        // The boot broadcast keeps the module data and writes a reboot entry to Log.db.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("42"), HostRule.query(moduleDb, "SELECT ID FROM Transport"));
        assertEquals(1, HostRule.query(base + "Log.db", "SELECT ID FROM Log WHERE Message = 'Device has been rebooted'").size());

        // Shutdown with an open module session empties Transport and Shipment and clears deviceId,
        // userId and webServiceBasePath.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), HostRule.query(moduleDb, "SELECT ID FROM Transport UNION SELECT ID FROM Shipment"));
        assertEquals(0, prefs.getInt("deviceId", -1));
        assertEquals("", prefs.getString("userId", null));
        assertEquals("", prefs.getString("webServiceBasePath", null));
    }
}
