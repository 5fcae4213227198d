/*
 * Runs under Robolectric and checks that the host, set up by a JUnit rule, yields a plugin object
 * for each of six names, each of a given fully qualified class.
 */
package at.ondot.shippingnetv2;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit requires a rule field to be public, and a new HostRule is made for each test.
     */
    @Rule
    public HostRule host = new HostRule();

    @Test
    public void startsAndCreatesEveryPluginFromConfigXml() {
        // Comparing class names as strings checks the concrete type without importing any plugin
        // class.
        assertEquals("at.ondot.plugin.syncplugin.SyncPlugin", host.plugin("SyncPlugin").getClass().getName());
        assertEquals("at.ondot.plugin.activity.ActivityStarter", host.plugin("ActivityStarter").getClass().getName());
        assertEquals("at.ondot.plugin.intentforwarder.IntentForwarderPlugin", host.plugin("IntentForwarderPlugin").getClass().getName());
        assertEquals("at.ondot.plugin.m3scanner.BarcodeScannerPlugin", host.plugin("BarcodeScannerPlugin").getClass().getName());
        assertEquals("at.ondot.plugin.telephone.Telephone", host.plugin("Telephone").getClass().getName());
        assertEquals("at.ondot.plugin.zebraEmdk.ZebraEmdkPlugin", host.plugin("ZebraEmdkPlugin").getClass().getName());
    }
}
