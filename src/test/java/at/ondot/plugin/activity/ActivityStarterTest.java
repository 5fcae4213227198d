/*
 * Robolectric tests that run each ActivityStarter action through HostRule and check the intent it
 * starts, read from the shadow application's queue of started activities. start and fail run an
 * action and return its success or error result. started pops the next started intent and asserts
 * that it carries FLAG_ACTIVITY_NEW_TASK. install registers a fake activity with an intent filter
 * in the shadow package manager, so actions that look for an installed handler find one; tests
 * that need a handler first check that nothing starts before install is called.
 */
package at.ondot.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.ondot.shippingnetv2.HostRule;

/** ActivityStarter's jobs (A1 to A7): the intent each one starts. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStarterTest {
    @Rule
    public HostRule host = new HostRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both helpers call the plugin with the action name and its arguments; start reads the success
     * result from the returned callback and fail reads the error result.
     */
    private String start(String action, Object... args) throws Exception {
        return host.execute("ActivityStarter", action, args).ok();
    }

    private String fail(String action, Object... args) throws Exception {
        return host.execute("ActivityStarter", action, args).error();
    }

    /** The activity started last, which must run in a new task. */
    private Intent started() {
        // getNextStartedActivity consumes the intent, so consecutive calls walk through the
        // started activities in order; when the queue is empty it returns null and the flag check
        // fails with a NullPointerException rather than an assertion.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }

    private void install(String packageName, String action, String category, String scheme) {
        // The component is the package plus ".Main"; the assertions only look at the package name.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        // The activity is added first and then its filter, so intent queries that match the
        // action, the category and the optional scheme resolve to this package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void openMarketShowsTheAppInTheMarket() throws Exception {
        start("openMarket", "com.example.app");
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.app", intent.getDataString());
        start("openMarket", "com.Example2.my_app");
        assertEquals("market://details?id=com.Example2.my_app", started().getDataString());
        // Two segments are enough for an app id; the single segment "Example" is refused in the
        // error test below.
        start("openMarket", "com.example");
        assertEquals("market://details?id=com.example", started().getDataString());
    }

    @Test
    public void openPreferencesOpensTheNamedSettings() throws Exception {
        // A lowercase name and an uppercase name are both accepted and each is mapped to its
        // system settings action.
        start("openPreferences", "gps");
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", started().getAction());
        start("openPreferences", "DATE");
        assertEquals("android.settings.DATE_SETTINGS", started().getAction());
    }

    @Test
    public void showOnMapOpensGoogleMapsOnlyWhenInstalled() throws Exception {
        // Without the maps package installed, the action starts nothing at all.
        start("showOnMap", "Ring 1", 48.2, 16.3);
        assertNull(shadowOf(app).getNextStartedActivity());

        install("com.google.android.apps.maps", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "geo");
        start("showOnMap", "Ring 1", 48.2, 16.3);
        Intent intent = started();
        assertEquals("geo", intent.getData().getScheme());
        // The q parameter takes the form lat,lng(label), for example 48.2,16.3(Ring 1); negative
        // coordinates keep their minus signs, and with no coordinates only the label is sent.
        assertEquals("48.2,16.3(Ring 1)", intent.getData().getQueryParameter("q"));
        assertEquals("com.google.android.apps.maps", intent.getPackage());
        start("showOnMap", "Lima", -12.05, -77.04);
        assertEquals("-12.05,-77.04(Lima)", started().getData().getQueryParameter("q"));
        start("showOnMap", "Ring 1");
        assertEquals("Ring 1", started().getData().getQueryParameter("q"));
    }

    @Test
    public void dialNumberOpensTheDialerWithDigitsOnly() throws Exception {
        // Spaces, parentheses and hyphens are stripped while the leading plus is kept, so "+43 (1)
        // 234-56" becomes tel:+43123456.
        start("dialNumber", "+43 (1) 234-56");
        Intent intent = started();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:+43123456", intent.getDataString());
    }

    @Test
    public void openWebsiteAddsTheSchemeWhenMissing() throws Exception {
        start("openWebsite", "example.com/a");
        assertEquals("http://example.com/a", started().getDataString());
        start("openWebsite", "https://example.com");
        assertEquals("https://example.com", started().getDataString());
    }

    @Test
    public void openDataWedgeConfigPrefersZebraOverMotorola() throws Exception {
        // With neither configuration package installed nothing starts. Once both are installed the
        // com.symbol package wins, even though the other one was installed first.
        start("openDataWedgeConfig");
        assertNull(shadowOf(app).getNextStartedActivity());

        install("com.motorolasolutions.emdk.datawedge", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        start("openDataWedgeConfig");
        assertEquals("com.motorolasolutions.emdk.datawedge", started().getComponent().getPackageName());

        install("com.symbol.datawedge", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        start("openDataWedgeConfig");
        assertEquals("com.symbol.datawedge", started().getComponent().getPackageName());
    }

    @Test
    public void openActionViewIntentStartsTheHandlerOfTheBuiltUri() throws Exception {
        JSONObject params = new JSONObject().put("id", 7);
        start("openActionViewIntent", "viewer://open", params, "com.example.viewer");
        assertNull(shadowOf(app).getNextStartedActivity());

        install("com.example.viewer", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "viewer");
        start("openActionViewIntent", "viewer://open", params, "com.example.viewer");
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("viewer://open?id=7", intent.getDataString());
        assertEquals("com.example.viewer", intent.getPackage());
    }

    @Test
    public void badArgumentsAndUnknownActionsAreErrors() throws Exception {
        assertTrue(fail("openMarket", "Example").contains("No valid App-ID specified"));
        assertTrue(fail("openPreferences", "SOUND").contains("No valid preference name specified"));
        assertTrue(fail("dialNumber", "").contains("No telephone number specified"));
        assertTrue(fail("openWebsite", "").contains("No URL specified"));
        // Calling with no arguments at all gives the empty-array error before any App-ID check.
        assertTrue(fail("openMarket").contains("JSON Array has no parameters"));
        HostRule.Callback callback = new HostRule.Callback(host.webView);
        // The unknown action is passed straight to the plugin's execute so its false return can be
        // checked; the callback then holds the Unknown command error, and none of these failed
        // calls may have started an activity.
        assertFalse(host.plugin("ActivityStarter").execute("openMap", new JSONArray(), callback));
        assertTrue(callback.error().contains("Unknown command"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
