package at.ondot.plugin.syncplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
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
        base = new File(tmp.getRoot(), "shippingnet").getPath() + "/";
        moduleDb = base + "tour7/7.db";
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
        return new JSONObject().put("DeviceID", deviceId).put("UserID", "driver1").put("SessionID", "s-1")
                .put("WebserviceBasePath", server.getBaseUrl()).put("LoglevelToTransfer", 4)
                .put("LoglevelMaxSize", 100000).put("LoginType", "driver");
    }

    /** The module database with its tables, made as the app makes them, and a started session. */
    private void startSession() throws Exception {
        assertTrue(new File(base + "tour7").mkdirs());
        sync("initializeModuleDB", 7, "tour").ok();
        for (String table : new String[]{"DataToSend", "Transport", "Shipment"}) {
            sync("createTable", "CREATE TABLE " + table + " (ID INTEGER PRIMARY KEY, JsonContent TEXT)").ok();
        }
        sync("startService", session(5)).ok();
    }

    /** Runs ReplicationService as Android does: started with its intent, handled on its worker thread. */
    private void runReplication() throws Exception {
        ReplicationService service = Robolectric.buildService(ReplicationService.class, new Intent(app, ReplicationService.class))
                .create().startCommand(0, 1).get();
        for (int i = 0; i < 400 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(25);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper();
    }

    private static List<String> query(String dbPath, String sql) {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }

    @Test
    public void startServiceStoresTheSessionAndSetsTheRepeatingAlarm() throws Exception {
        sync("startService", session(5)).ok();
        assertEquals(5, prefs.getInt("deviceId", 0));
        assertEquals("driver1", prefs.getString("userId", null));
        assertEquals(server.getBaseUrl(), prefs.getString("webServiceBasePath", null));
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(90000, alarm.getIntervalMs());
        assertEquals(ReplicationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        assertTrue(sync("startService", session(0)).error().contains("Did not receive valid DeviceID"));
    }

    @Test
    public void stopServiceCancelsTheAlarmAndClearsTheSession() throws Exception {
        sync("startService", session(5)).ok();
        sync("stopService").ok();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0, prefs.getInt("deviceId", -1));
        assertEquals("", prefs.getString("sessionId", null));
        assertTrue(prefs.getBoolean("isBackgroundServiceStopped", false));
    }

    @Test
    public void syncNowStartsTheReplicationServiceThroughTheReceiver() throws Exception {
        sync("syncNow").ok();
        ShadowLooper.idleMainLooper();
        assertEquals(ReplicationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void replicationSendsDataFetchesTheTransportAndItsShipmentsAndUploadsFiles() throws Exception {
        startSession();
        Callback updates = sync("registerForUpdates");
        updates.next();
        sync("insertEntry", "DataToSend", new JSONObject().put("Type", "Message").put("Direction", "TS")
                .put("Data", new JSONArray().put(new JSONObject().put("Body", "hi")))).ok();
        server.queueTransport(new JSONObject().put("ID", 42).put("Name", "Vienna"));
        File upload = new File(base + "upload/" + PHOTO);
        assertTrue(upload.getParentFile().mkdirs());
        Files.writeString(upload.toPath(), "jpeg");

        runReplication();
        Map<String, String> record = server.getRecords().values().iterator().next();
        assertEquals("Message", record.get("Type"));
        assertEquals("TS", record.get("Direction"));
        assertEquals("[{\"Body\":\"hi\"}]", record.get("Data"));
        assertEquals(List.of(), query(moduleDb, "SELECT ID FROM DataToSend"));
        assertEquals(List.of("{\"ID\":42,\"Name\":\"Vienna\"}"), query(moduleDb, "SELECT JsonContent FROM Transport"));
        assertEquals(42, prefs.getInt("transportId", 0));
        assertEquals("Transport", new JSONObject(updates.ok()).getString("type"));
        assertArrayEquals("jpeg".getBytes(StandardCharsets.UTF_8), server.getUploads().get("Photo\\20261217\\aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee.jpg"));
        assertFalse(upload.exists());

        sync("confirm", "Transport").ok();
        JSONObject shipment = new JSONObject().put("ID", 9).put("TransportID", 42).put("Operation", "Insert");
        int replication = server.queueReplication(5, "Shipment", new JSONArray().put(shipment));
        runReplication();
        assertEquals(List.of(shipment.toString()), query(moduleDb, "SELECT JsonContent FROM Shipment WHERE ID = 9"));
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
        server.refuseNextPost();
        server.refuseNextUpload("Upload failed");

        runReplication();
        assertEquals(1, query(moduleDb, "SELECT ID FROM DataToSend").size());
        assertTrue(prefs.getLong("LastReplicationError", 0) > 0);
        assertFalse(upload.exists());
        assertTrue(new File(base + "upload/" + PHOTO.replace(".jpg", ".1.jpg")).exists());
        assertTrue(server.getUploads().isEmpty());
    }

    @Test
    public void transferLogUploadsTheExportedLog() throws Exception {
        assertTrue(new File(base + "upload").mkdirs());
        sync("logToDB", 1000L, 6, "app", "disk full", "").ok();
        sync("logToDB", 2000L, 2, "app", "verbose", "").ok();

        sync("transferLog", 5, server.getBaseUrl(), 6).ok();
        Map.Entry<String, byte[]> log = server.getUploads().entrySet().iterator().next();
        assertTrue(log.getKey(), log.getKey().matches("Log\\\\.+\\\\Log_\\d{8}-\\d{6}\\.zip"));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(log.getValue()))) {
            assertEquals("5.csv", zip.getNextEntry().getName());
            String csv = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(csv, csv.contains("1000;6;app;disk full;"));
            assertFalse(csv, csv.contains("verbose"));
        }
        assertEquals(List.of("verbose"), query(base + "Log.db", "SELECT Message FROM Log WHERE Source = 'app'"));
    }

    @Test
    public void shutdownRemovesAnOpenSession() throws Exception {
        startSession();
        sync("insertModule", new JSONObject().put("ModuleID", "tour").put("ClientID", 7).put("SessionID", "s-1")).ok();
        sync("insertEntry", "Transport", new JSONObject().put("ID", 42)).ok();
        sync("insertEntry", "Shipment", new JSONObject().put("ID", 9)).ok();

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), query(moduleDb, "SELECT ID FROM Transport UNION SELECT ID FROM Shipment"));
        assertEquals(0, prefs.getInt("deviceId", -1));
        assertEquals("", prefs.getString("userId", null));
        assertEquals("", prefs.getString("webServiceBasePath", null));
    }
}
