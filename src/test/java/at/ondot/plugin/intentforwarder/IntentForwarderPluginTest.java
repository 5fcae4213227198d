/*
 * Robolectric tests for IntentForwarderPlugin: sending broadcasts with extras built from a JSON
 * object, and named listeners that forward the extras of matching broadcasts to their callback.
 * register installs a listener for the SCAN action with the given options. broadcast sends an
 * intent with a code extra and then drains the main looper, so receivers have run before the
 * assertions. Pause and resume are driven through the host's activity controller.
 */
package at.ondot.plugin.intentforwarder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import at.ondot.shippingnetv2.HostRule;
import at.ondot.shippingnetv2.HostRule.Callback;

/** IntentForwarderPlugin's jobs (I1 to I3). */
@RunWith(RobolectricTestRunner.class)
public class IntentForwarderPluginTest {
    private static final String SCAN = "at.test.SCAN";

    @Rule
    public HostRule host = new HostRule();

    private final Application app = RuntimeEnvironment.getApplication();

    private Callback register(String name, Object options) throws Exception {
        // The arguments are the listener name, the actions to listen for, JSONObject.NULL in the
        // third slot, and the options object.
        return host.execute("IntentForwarderPlugin", "registerListener", name, new JSONArray().put(SCAN), JSONObject.NULL, options);
    }

    private void broadcast(String action, String code) {
        app.sendBroadcast(new Intent(action).putExtra("code", code));
        // Robolectric delivers broadcasts on the main looper, so the receivers would not have run
        // yet without this idle.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sendBroadcastCarriesTheIntAndStringExtras() throws Exception {
        List<Intent> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("at.test.SEND"));

        // An int, a string and a double are sent; the assertions below expect the int and the
        // string as extras and the double to be absent.
        host.execute("IntentForwarderPlugin", "sendBroadcast", "at.test.SEND",
                new JSONObject().put("count", 3).put("name", "x").put("ratio", 1.5));
        ShadowLooper.idleMainLooper();

        assertEquals(1, received.size());
        assertEquals(3, received.get(0).getIntExtra("count", 0));
        assertEquals("x", received.get(0).getStringExtra("name"));
        assertFalse(received.get(0).hasExtra("ratio"));
    }

    @Test
    public void aListenerGetsTheExtrasOfItsActionsOnly() throws Exception {
        Callback listener = register("scan", JSONObject.NULL);
        broadcast("at.test.OTHER", "1");
        // A broadcast for a different action must leave the callback without a result.
        assertTrue(listener.isEmpty());
        broadcast(SCAN, "2");
        // The extras come back as a JSON object keyed by extra name, with the string value kept as
        // a string.
        assertEquals("{\"code\":\"2\"}", listener.ok());
    }

    @Test
    public void pauseStopsOnlyNonPermanentListenersAndResumeRestartsThem() throws Exception {
        // IsPermanent decides whether a listener survives pause: while paused only the permanent
        // one receives, and after resume both do.
        Callback temporary = register("temporary", new JSONObject().put("IsPermanent", false));
        Callback permanent = register("permanent", new JSONObject().put("IsPermanent", true));

        host.controller.pause();
        broadcast(SCAN, "1");
        assertTrue(temporary.isEmpty());
        assertEquals("{\"code\":\"1\"}", permanent.ok());

        host.controller.resume();
        broadcast(SCAN, "2");
        assertEquals("{\"code\":\"2\"}", temporary.ok());
        assertEquals("{\"code\":\"2\"}", permanent.ok());
    }

    @Test
    public void aTakenNameIsRefusedAndAnUnregisteredListenerGetsNothing() throws Exception {
        Callback listener = register("scan", JSONObject.NULL);
        // Registering a name that is already taken throws out of execute instead of reporting
        // through the callback.
        assertThrows(IllegalArgumentException.class, () -> register("scan", JSONObject.NULL));

        host.execute("IntentForwarderPlugin", "unregisterListener", "scan");
        // After unregistering, a matching broadcast no longer reaches the old callback.
        broadcast(SCAN, "1");
        assertTrue(listener.isEmpty());
    }
}
