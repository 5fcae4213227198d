/*
 * Exposes two actions to JavaScript through Cordova. getDeviceInfo reports whether the device can
 * be configured, and modifyDeviceSettings starts the ZebraConfigurator activity on a background
 * thread. initialize must run first, because it sets the static context and flag that both actions
 * read. Errors in the background task go back as a JSON object with the message, exception name
 * and stack trace.
 */
package at.ondot.plugin.zebraEmdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZebraEmdkPlugin extends CordovaPlugin {

    public static final String TAG = ZebraEmdkPlugin.class.toString();
    /**
     * Application context saved in initialize and used to start the configurator; null until
     * initialize runs.
     */
    public static Context ctx = null;

    /**
     * True only when initialize found API level 19 or higher and the EMDK manager class on the
     * classpath.
     */
    public static boolean isConfigurableDevice = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Log.i(TAG, "Initializing EMDK Plugin");
        ctx = cordova.getActivity().getApplicationContext();

        // Looked up by name so the plugin still loads without the EMDK library, in which case the
        // lookup returns null.
        Class<?> deviceConfigurator = getClass("com.symbol.emdk.EMDKManager");

        // Check if this is an EMDK enabled device by checking on the Android API version
        // and on the presence of the EMDK library.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && deviceConfigurator != null) {
            Log.i(TAG, "This is a configurable device!");
            isConfigurableDevice = true;
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("getDeviceInfo")) {
            JSONObject json = new JSONObject();
            json.put("isConfigurableDevice", isConfigurableDevice);

            callbackContext.success(json);
            return true;

        } else if (action.equals("modifyDeviceSettings")) {

            // Runs off the calling thread. execute returns true at once, and the result arrives
            // later through callbackContext.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        Class<?> deviceConfigurator = ZebraEmdkPlugin.getClass("at.ondot.plugin.zebraEmdk.ZebraConfigurator");

                        // Checks if device supports dynamic configuration.
                        if (isConfigurableDevice && deviceConfigurator != null) {
                            Intent intent = new Intent(ctx, deviceConfigurator);
                            // Needed because the activity is started from an application context
                            // rather than from an activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            ctx.startActivity(intent);
                            // Success only confirms that the activity was launched; the outcome of
                            // the settings is logged by the configurator and not sent back here.
                            callbackContext.success("Intent sent");
                        } else {
                            callbackContext.error("Device is not configurable");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error: " + e.getMessage(), e);
                        callbackContext.error(createErrorCallback(e.getMessage(), e));
                    }
                }
            });

            return true;
        }

        // Cordova reports a false return to the caller as an invalid action.
        return false;
    }

    private JSONObject createErrorCallback(String message, Throwable t) {
        JSONObject json = new JSONObject();
        try {
            json.put("message", message);
            json.put("exception", t.getClass().getSimpleName());
            json.put("stacktrace", stackTraceToString(t));
        } catch (JSONException e) {
            // won't happen.
        }
        return json;
    }

    /**
     * Joins each stack frame's text with CRLF, so two frames give "frame1\r\nframe2\r\n" with the
     * trailing separator included.
     */
    private String stackTraceToString(Throwable t) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement o : t.getStackTrace()) {
            sb.append(o.toString()).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Returns null instead of throwing when the class cannot be loaded, so callers test for null
     * to detect a missing class.
     */
    public static Class<?> getClass(String className) {
        try {
            return Class.forName(className);
        } catch(Exception e) {
            return null;
        }
    }

}
