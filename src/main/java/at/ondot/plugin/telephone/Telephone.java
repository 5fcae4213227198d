/*
 * Cordova plugin that reports device, SIM and app details to JavaScript. initialize gathers
 * everything once, through setIds, into public static fields. execute then answers "getDeviceInfo"
 * from those cached fields and "isPackageInstalled" by looking the package up with the
 * PackageManager. Any exception inside execute reaches JavaScript as a JSON error with message,
 * exception class and stack trace. Values the system refuses to give fall back to null, or to
 * "unknown" for the serial on API 26 and up.
 */
package at.ondot.plugin.telephone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Telephone extends CordovaPlugin {
    /**
     * These fields are static, so they are shared by all instances and overwritten each time
     * initialize runs.
     */
    public static String imsi;
    public static String iccid;
    public static String phonenumber;
    public static String phoneOperator;
    public static String manufacturer;
    public static String model;
    public static String osVersion;
    public static String platform;
    public static String uuid;
    public static String languageCode;
    public static int appVersionCode;
    public static String appVersionName;
    public static boolean isDebugMode;

    public static String product;
    public static String device;
    public static String hardwareName;
    public static String identifier;
    public static String hardwareSerialNumber;

    private Context ctx;
    private static final String AMAZON_PLATFORM = "amazon-fireos";
    private static final String AMAZON_DEVICE = "Amazon";
    private static final String ANDROID_PLATFORM = "Android";
    private static final String TAG = "Telephone";
    public static int buildVersion_SDK_INT;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        ctx = cordova.getActivity().getApplicationContext();
        ApplicationInfo appInfo = cordova.getActivity().getApplicationInfo();
        // FLAG_DEBUGGABLE is set when the app was built as debuggable.
        isDebugMode = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        PackageInfo pInfo = null;
        try {
            // If the lookup fails, pInfo stays null and setIds reports version code 0 and version
            // name "".
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0);
            } catch (PackageManager.NameNotFoundException e) {}

        this.setIds(pInfo);
    }

    /**
     * Calls that may lack a permission are wrapped one by one and fall back to null when they
     * throw.
     */
    @SuppressLint("MissingPermission")
    public void setIds(PackageInfo pInfo) {
        TelephonyManager telMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager, imsi, phonenumber, iccid and phoneOperator keep whatever
        // value they already had, which is null the first time.
        if (telMgr != null) {
            try {
                imsi = telMgr.getSubscriberId();
            } catch (Exception ex) {
                imsi = null;
            }
            try {
                phonenumber = telMgr.getLine1Number();
            } catch (Exception ex) {
                phonenumber = null;
            }
            try {
                iccid = telMgr.getSimSerialNumber();
            } catch (Exception ex) {
                iccid = null;
            }
            phoneOperator = telMgr.getNetworkOperatorName();
        }

        manufacturer = isNullOrEmpty(Build.MANUFACTURER) ? "" : Build.MANUFACTURER;

        String brand = Build.BRAND;
        // BRAND wins over MANUFACTURER and the result is upper-cased. Example: BRAND "samsung"
        // gives "SAMSUNG"; an empty BRAND falls back to MANUFACTURER, and to "" when both are
        // empty.
        manufacturer = isNullOrEmpty(brand) ? manufacturer.toUpperCase() : brand.toUpperCase();
        // Example for the cut below: manufacturer "GOOGLE" and model "Google Pixel 4" give the
        // model "PIXEL 4". A model that does not contain the manufacturer keeps its original case.
        model = isNullOrEmpty(Build.MODEL) ? "" : Build.MODEL;

        //if model contains manufacturer cut manufacturer name away
        if (model.toUpperCase().contains(manufacturer))
            model = model.toUpperCase().replace(manufacturer,"").trim();

        product = Build.PRODUCT;
        osVersion = Build.VERSION.RELEASE;

        device = Build.DEVICE;
        hardwareName = Build.HARDWARE;
        identifier = Build.ID;

        // From API 26 the serial comes from Build.getSerial, which throws without phone-state
        // permission and is then recorded as "unknown"; older versions read Build.SERIAL.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                hardwareSerialNumber = Build.getSerial();
            } catch (Exception ex) {
                hardwareSerialNumber = "unknown";
            }
        } else
            hardwareSerialNumber = Build.SERIAL;

        platform = isAmazonDevice() ? AMAZON_PLATFORM : ANDROID_PLATFORM;
        // ANDROID_ID is read from Settings.Secure using the activity's content resolver.
        uuid = Settings.Secure.getString(this.cordova.getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        languageCode = Locale.getDefault().getLanguage();

        appVersionCode = pInfo != null ? pInfo.versionCode : 0;
        appVersionName = pInfo != null ? pInfo.versionName : "";
        buildVersion_SDK_INT = Build.VERSION.SDK_INT;
    }

    private static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Returning false for an unknown action tells Cordova that this plugin did not handle it.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        try {
            if (action.equals("getDeviceInfo")) {
                JSONObject json = new JSONObject();
                json.put("imsi", imsi);
                json.put("iccid", iccid);
                json.put("phonenumber", phonenumber);
                json.put("manufacturer", manufacturer);
                json.put("model", model);
                json.put("phoneOperator", phoneOperator);
                json.put("osVersion", osVersion);
                json.put("platform", platform);
                json.put("hardwareSerialNumber", hardwareSerialNumber);
                json.put("uuid", uuid);
                json.put("languageCode", languageCode);
                json.put("appVersionCode", appVersionCode);
                json.put("appVersionName", appVersionName);
                json.put("isDebugMode", isDebugMode);
                json.put("buildVersion_SDK_INT", buildVersion_SDK_INT);
                callbackContext.success(json);
                return true;
            } else if (action.equals("isPackageInstalled")) {
                this.assertArgs(args);
                // The result is sent as the integer 1 or 0, not as a boolean.
                callbackContext.success(isPackageInstalled(args) ? 1 : 0);
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            // Errors are reported through the callback and false is returned to Cordova.
            callbackContext.error(this.createErrorCallback(ex.getMessage(), ex));
            return false;
        }
    }

    public boolean isAmazonDevice() {
        // The match is exact and case-sensitive against "Amazon".
        if (android.os.Build.MANUFACTURER.equals(AMAZON_DEVICE)) {
            return true;
        }
        return false;
    }

    private boolean isPackageInstalled(final JSONArray args) throws Exception {
        final String packageName = args.getString(0);
        // An empty package name is rejected with IllegalArgumentException, which execute turns
        // into an error callback.
        if (packageName == null || (packageName != null && packageName.equals(""))) {
            throw new IllegalArgumentException("No package name specified");
        }

        PackageInfo pInfo = this.getPackageInfo(packageName);
        return pInfo != null;
    }

    private PackageInfo getPackageInfo(String packageName) {
        PackageManager manager = ctx.getPackageManager();
        try {
            // Flags 0 asks for basic package info only; NameNotFoundException means the package is
            // not installed and is returned as null.
            return manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    private void assertArgs(JSONArray jsonArray) throws IllegalArgumentException {
        // A null or empty array is rejected; callers read only the first element.
        if (jsonArray == null || ((jsonArray != null) && (jsonArray.length() < 1))) {
            throw new IllegalArgumentException("JSON Array has no parameters");
        }
    }

    private JSONObject createErrorCallback(String message, Throwable ex) {
        JSONObject jsonResult = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so "message" is absent when the
            // exception has no message.
            jsonResult.put("message", message);
            jsonResult.put("exception", ex.getClass().getSimpleName());
            jsonResult.put("stacktrace", this.stackTraceToString(ex));
        } catch (JSONException jsonEx) {
            // should never happen
        }

        return jsonResult;
    }

    private String stackTraceToString(Throwable throwable) {
        StringBuilder sBuilder = new StringBuilder();
        // Writes one stack frame per line, each followed by CRLF, including the last; causes of
        // the exception are not included.
        for (StackTraceElement line : throwable.getStackTrace()) {
            sBuilder.append(line.toString());
            sBuilder.append("\r\n");
        }
        return sBuilder.toString();
    }
}
