/*
 * Checks ZebraEmdkPlugin through HostRule. getDeviceInfo reports whether the device is
 * configurable. modifyDeviceSettings starts the ZebraConfigurator activity, which the test then
 * builds and runs so it can read its log. The last test sets the static isConfigurableDevice to
 * false to reach the refusal path.
 */
package at.ondot.plugin.zebraEmdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import at.ondot.shippingnetv2.HostRule;

/** ZebraEmdkPlugin's jobs (Z1, Z2), with the EMDK stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ZebraEmdkPluginTest {
    @Rule
    public HostRule host = new HostRule();

    @Test
    public void getDeviceInfoFindsTheEmdk() throws Exception {
        assertEquals("{\"isConfigurableDevice\":true}", host.execute("ZebraEmdkPlugin", "getDeviceInfo").ok());
    }

    @Test
    public void modifyDeviceSettingsAppliesTheProfileThroughZebraConfigurator() throws Exception {
        assertEquals("\"Intent sent\"", host.execute("ZebraEmdkPlugin", "modifyDeviceSettings").ok());
        // The plugin only sends an intent, so the activity has to be built from it before it runs.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ZebraConfigurator.class.getName(), intent.getComponent().getClassName());

        // setup takes the activity through create, start and resume, and idling the main looper
        // lets work posted to the main thread run.
        ZebraConfigurator configurator = Robolectric.buildActivity(ZebraConfigurator.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ZebraConfigurator.TAG)) {
            log.add(item.msg);
        }
        // The log shows the manager created, the EMDK ready and the setting changed successfully,
        // and the activity then finishes itself.
        assertEquals(List.of("EMDK Manager created", "EMDK READY TO BE USED!", "Changed setting shippingnet...", "...SUCCESSFUL!"), log);
        assertTrue(configurator.isFinishing());
    }

    @Test
    public void modifyDeviceSettingsFailsOnADeviceThatIsNotConfigurable() throws Exception {
        // Fetching the plugin first lets Cordova create and initialize it, so the value set below
        // comes after the plugin exists.
        host.plugin("ZebraEmdkPlugin");
        ZebraEmdkPlugin.isConfigurableDevice = false;
        assertEquals("\"Device is not configurable\"", host.execute("ZebraEmdkPlugin", "modifyDeviceSettings").error());
        // No activity is started when the device is refused.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
