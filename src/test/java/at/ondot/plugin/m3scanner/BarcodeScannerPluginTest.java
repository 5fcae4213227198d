/*
 * Robolectric tests for BarcodeScannerPlugin's register, unregister and pause/resume handling.
 * scan sends a scanner broadcast with every extra the plugin reads and then drains the main
 * looper. result builds the JSON the callback should receive for that broadcast, so each check
 * compares one scan against one expected string. Both the system scanner-service action and the
 * app's own action are exercised.
 */
package at.ondot.plugin.m3scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import at.ondot.shippingnetv2.HostRule;
import at.ondot.shippingnetv2.HostRule.Callback;

/** BarcodeScannerPlugin's jobs (B1, B2): scanner broadcasts reaching the app. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerPluginTest {
    private static final String SCANNER_SERVICE = "com.android.server.scannerservice.broadcast";
    private static final String ONDOT_SCANNER = "at.ondot.shippingnetv2.m3scanner";

    @Rule
    public HostRule host = new HostRule();

    private void scan(String action, String barcode) {
        // Every scan shares the same type, module, raw bytes, length and count; only the barcode
        // text changes.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action)
                .putExtra("m3scannerdata", barcode)
                .putExtra("m3scanner_code_type", "EAN13")
                .putExtra("m3scanner_module_type", "1D")
                .putExtra("m3scannerdata_raw", new byte[]{0x31, (byte) 0xAF})
                .putExtra("m3scannerdata_length", 2)
                .putExtra("m3scanner_dec_count", 1));
        ShadowLooper.idleMainLooper();
    }

    private static String result(String barcode) {
        // The raw bytes appear as uppercase hex with a 0x prefix, each followed by a space,
        // including the last one, which gives "0x31 0xAF ".
        return "{\"type\":\"EAN13\",\"barcode\":\"" + barcode + "\",\"module\":\"1D\",\"hexRawData\":\"0x31 0xAF \",\"length\":2,\"decCount\":1}";
    }

    @Test
    public void scansOnBothActionsReachTheCallback() throws Exception {
        Callback scans = host.execute("BarcodeScannerPlugin", "register");
        scan(SCANNER_SERVICE, "1");
        assertEquals(result("1"), scans.ok());
        scan(ONDOT_SCANNER, "2");
        assertEquals(result("2"), scans.ok());
    }

    @Test
    public void pauseStopsScansUntilResume() throws Exception {
        Callback scans = host.execute("BarcodeScannerPlugin", "register");
        // A scan sent while the activity is paused reaches nothing, and scanning works again after
        // resume.
        host.controller.pause();
        scan(SCANNER_SERVICE, "1");
        assertTrue(scans.isEmpty());
        host.controller.resume();
        scan(SCANNER_SERVICE, "2");
        assertEquals(result("2"), scans.ok());
    }

    @Test
    public void unregisterStopsScans() throws Exception {
        Callback scans = host.execute("BarcodeScannerPlugin", "register");
        host.execute("BarcodeScannerPlugin", "unregister");
        scan(ONDOT_SCANNER, "1");
        assertTrue(scans.isEmpty());
        // A pause/resume cycle after unregister must not register the receivers again, so no
        // receiver remains for the scanner-service action.
        host.controller.pause().resume();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(SCANNER_SERVICE)).isEmpty());
        scan(SCANNER_SERVICE, "2");
        scan(ONDOT_SCANNER, "3");
        assertTrue(scans.isEmpty());
    }
}
