/*
 * Runs as a started service that listens for GPS fixes and hands each fix, together with the
 * current battery percentage, to GPSHandler for storage. onCreate initialises SettingsManager,
 * promotes the service to the foreground on Android O and later, and fetches the LocationManager.
 * Each onStartCommand then replaces any earlier GPS subscription with one at the interval the
 * intent carries. onLocationChanged receives the fixes and onDestroy drops the subscription, and
 * failures in requesting, storing or removing updates are logged rather than thrown.
 */
package at.ondot.plugin.syncplugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Foreground service that takes GPS fixes at the interval it is started with and stores each one,
 * with the battery level, through GPSHandler.
 */
public class LocationService extends Service implements LocationListener {
    private static final String TAG = "LocationService";
    /**
     * Notification id passed to startForeground; Android requires it to be non-zero.
     */
    private static final int LOCATION_SERVICE_ID = 3;
    /**
     * Interval in ms used when the intent is null or carries no interval extra.
     */
    private static final long DEFAULT_INTERVAL = 4000;

    /**
     * Long extra: the GPS update interval in ms.
     */
    public static final String LOCATION_MANAGER_INTERVAL = "locationManagerInterval";

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        SettingsManager.init(this);

        // On Android O and later the service shows a foreground notification so it can keep
        // running with the app in the background; older versions skip it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            startForeground(LOCATION_SERVICE_ID, Utilities.getForegroundNotification(this));

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the sticky service, so the default
        // interval applies then as well.
        long interval = intent != null ? intent.getLongExtra(LOCATION_MANAGER_INTERVAL, DEFAULT_INTERVAL) : DEFAULT_INTERVAL;
        try {
            if (Utilities.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Removing first makes a repeated start replace the earlier subscription with one
                // at the new interval, since this service is the listener in both calls.
                locationManager.removeUpdates(this);
                // A minimum distance of 0 means fixes are delivered on time alone, however little
                // the device has moved.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, this);
                Logger.getInstance().d(TAG, "Requesting GPS updates every " + interval + " ms");
            } else {
                Logger.getInstance().e(TAG, "Permission " + Manifest.permission.ACCESS_FINE_LOCATION + " is missing");
            }
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Could not request GPS updates", e);
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling this
        // method again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Storage errors are caught here so they never escape the location callback.
        try {
            GPSHandler.getInstance().insertPosition(location, getBatteryLevel());
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Could not store GPS position", e);
        }
    }

    /**
     * The battery level in percent from the sticky battery broadcast, or null when unknown.
     */
    private Integer getBatteryLevel() {
        // Passing a null receiver only reads the last sticky battery intent and registers nothing,
        // so nothing has to be unregistered later.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return null;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Missing extras read as -1, and a zero scale is refused too, which keeps the division
        // below from dividing by zero.
        if (level < 0 || scale <= 0) {
            return null;
        }
        // Float math scales the level to a percentage before rounding, so level 45 of scale 50
        // gives 90 instead of being truncated by integer division.
        return Math.round(level * 100f / scale);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        try {
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Could not remove GPS updates", e);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
