/*
 * Checks Telephone's getDeviceInfo and isPackageInstalled through HostRule. deviceInfo seeds build
 * values, the Android ID and the TelephonyManager shadow, then parses the plugin's OK result.
 * Whether the READ_PHONE_STATE permission is granted decides if the subscriber ID can be read, and
 * so whether imsi appears.
 */
package at.ondot.plugin.telephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import at.ondot.shippingnetv2.HostRule;

/** Telephone's jobs (T1, T2). */
@RunWith(RobolectricTestRunner.class)
public class TelephoneTest {
    @Rule
    public HostRule host = new HostRule();

    /**
     * Application context whose settings, telephony and package manager shadows the tests seed.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * simReadable sets the shadow's READ_PHONE_STATE permission, which decides whether the
     * subscriber ID can be read.
     */
    private JSONObject deviceInfo(boolean simReadable) throws Exception {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setModel("Samsung SM-G991B");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSubscriberId("232011234567890");
        shadowOf(telephony).setNetworkOperatorName("A1");
        shadowOf(telephony).setReadPhoneStatePermission(simReadable);
        return new JSONObject(host.execute("Telephone", "getDeviceInfo").ok());
    }

    @Test
    public void getDeviceInfoGivesDeviceSimAppAndPlatform() throws Exception {
        JSONObject info = deviceInfo(true);
        // The manufacturer is upper-cased, and the model loses its leading manufacturer name even
        // though the case differs: "Samsung SM-G991B" becomes "SM-G991B".
        assertEquals("SAMSUNG", info.getString("manufacturer"));
        assertEquals("SM-G991B", info.getString("model"));
        assertEquals("232011234567890", info.getString("imsi"));
        assertEquals("A1", info.getString("phoneOperator"));
        assertEquals("Android", info.getString("platform"));
        assertEquals(Build.VERSION.RELEASE, info.getString("osVersion"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("buildVersion_SDK_INT"));
        // uuid is the Android ID set above.
        assertEquals("a1b2", info.getString("uuid"));
        assertEquals("1.0.0", info.getString("appVersionName"));
        assertEquals(1, info.getInt("appVersionCode"));
    }

    @Test
    public void getDeviceInfoLeavesOutTheSimWhenUnreadable() throws Exception {
        JSONObject info = deviceInfo(false);
        // Without the permission imsi is left out, but the operator name is still given.
        assertFalse(info.has("imsi"));
        assertEquals("A1", info.getString("phoneOperator"));
    }

    @Test
    public void isPackageInstalledAnswersOneOrZeroAndRefusesAnEmptyName() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);

        // The answers are the strings "1" or "0", and an empty name is an error.
        assertEquals("1", host.execute("Telephone", "isPackageInstalled", "com.example.installed").ok());
        assertEquals("0", host.execute("Telephone", "isPackageInstalled", "com.example.missing").ok());
        assertTrue(host.execute("Telephone", "isPackageInstalled", "").error().contains("No package name specified"));
    }
}
