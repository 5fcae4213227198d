/*
 * Schedules and cancels a repeating alarm that broadcasts to this receiver, and starts
 * ReplicationService on each broadcast. startReplication first renames the files chosen by
 * FailedFiles in the upload folder, dropping their last seven characters, then sets an inexact
 * repeating wake-up alarm with the interval from shared preferences. cancelReplication waits for
 * ReplicationService.serviceRunning before cancelling the alarm, so it does not stop the schedule
 * while that lock is held elsewhere. Both methods build the PendingIntent the same way, which lets
 * cancel match the alarm that was set earlier.
 */
package at.ondot.plugin.syncplugin;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class ReplicationReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "ReplicationReceiver";
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    /**
     * Used when shared preferences hold no repeatInterval; the value is 90 000 ms.
     */
    public static final long defaultBackgroundServiceInterval = 90 * 1000;        // 90 secs
    private static final long waitForBackgroundServiceTimout = 10 * 1000;         // Wait for 10 seconds for stopping the service


    /**
     * A broadcast carrying EXTRA_ALARM_COUNT came from AlarmManager, which adds that extra;
     * otherwise it was sent directly. From Android O the service is started as a foreground
     * service, which must then call startForeground promptly. Earlier versions use
     * startWakefulService, which holds a wake lock until the service completes the wakeful intent.
     */
    @Override

    public void onReceive(Context context, Intent intent) {
        SettingsManager.init(context);

        //Log the fact that the alarm was received.
        Logger.getInstance().v(TAG, "Calling BackgroundService " + (intent.hasExtra(Intent.EXTRA_ALARM_COUNT) ? "from AlarmManager" : "by User"));

        Intent i = new Intent(context, ReplicationService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            startWakefulService(context, i);
        }
    }

    /**
     * The first alarm fires one interval from now, e.g. 90 s with the default, and then repeats at
     * roughly that spacing. Because the PendingIntent is the same each time, calling this again
     * replaces the earlier schedule rather than adding a second one.
     */
    public void startReplication(Context context) {
        // Change existing renamed files to normal files.
        renewFailedUploads();

        // The Intent is necessary to stop the AlarmManager ...
        loadOrCreateIntent(context);

        // Repeat interval stored in the shared preferences
        long repeatInterval = context.getSharedPreferences(SyncPlugin.SHARED_PREFS_NAME, Context.MODE_PRIVATE).getLong("repeatInterval", defaultBackgroundServiceInterval);

        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + repeatInterval,
                repeatInterval, alarmIntent);

    }

    /**
     * Errors are only logged, so a failed rename does not stop scheduling. listFiles returns null
     * on an I/O error, which is treated as no files.
     */
    private void renewFailedUploads() {
        try {
            // Get the upload directory
            File f;
            String uploadFolderPath = SettingsManager.getInstance().getPreferenceString("uploadFolderPath");
            Logger.getInstance().w(TAG, "uploadFolderPath is: " + uploadFolderPath);
            f = new File(uploadFolderPath);
            //if there is the upload directory, proceed
            if (f.exists()) {
                Logger.getInstance().w(TAG, "uploadFolder exists");
                if (f.isDirectory()) {
                    Logger.getInstance().w(TAG, "uploadFolder is dictionary");
                    File[] files = f.listFiles(new FailedFiles());
                    if (files == null) {
                        //nothing happens, there are no files to be renamed.
                    } else {
                        Logger.getInstance().w(TAG, "list of files != null "+ files.length);
                        for (File file : files) {
                            // For example, Log_1.zip.failed loses its last seven characters and
                            // becomes Log_1.zip in the same folder.
                            String uploadFile = file.getName();
                            uploadFile = uploadFile.substring(0, uploadFile.length() - 7);           //crop ".failed"
                            f = file.getParentFile();

                            File uf = new File(f.getAbsolutePath() + "/" + uploadFile);

                            file.renameTo(uf);
                            Logger.getInstance().w(TAG, "Renaming " + file.getName() + " to " + uf);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Could not renew Failed Files: ", e);
        }
    }

    /**
     * Returns true only if the serviceRunning lock is acquired within 10 s; the alarm is then
     * cancelled and the lock released in the finally block. A timeout or an interruption leaves
     * the alarm in place and returns false.
     */
    public boolean cancelReplication(Context context) {
        loadOrCreateIntent(context);

        if (alarmMgr == null) {
            Logger.getInstance().e(TAG, "Could not stop Background Service: AlarmManager is null");
            return false;
        }

        if (alarmIntent == null) {
            Logger.getInstance().e(TAG, "Could not stop Background Service: AlarmIntent is null");
            return false;
        }

        boolean bsWasLocked = false;

        try {
            // Check if the Background Service is still running
            bsWasLocked = ReplicationService.serviceRunning.tryLock(waitForBackgroundServiceTimout, TimeUnit.MILLISECONDS);

            if (bsWasLocked) {
                // Stop the Background Service
                alarmMgr.cancel(alarmIntent);
                Logger.getInstance().i(TAG, "Background Service stopped");
                return true;
            } else {
                // It seems that the Background Service is still running
                Logger.getInstance().w(TAG, "Could not stop Background Service within " + waitForBackgroundServiceTimout + " ms");
                return false;
            }
        } catch (InterruptedException e) {
            Logger.getInstance().w(TAG, "Error acquiring the Background Service lock", e);
        } finally {
            if (bsWasLocked) {
                try {
                    ReplicationService.serviceRunning.unlock();
                } catch (IllegalMonitorStateException e) {
                    Log.wtf(TAG, "Could not unlock the BS Lock", e);
                }
            }
        }

        return false;
    }

    /**
     * Looks for ReplicationService by its fully qualified class name among the running services.
     */
    private boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("at.ondot.plugin.syncplugin.ReplicationService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Request code 0 and an identical explicit Intent make every call yield a PendingIntent that
     * matches the one registered with AlarmManager, which cancelling and replacing the schedule
     * rely on. FLAG_UPDATE_CURRENT reuses an existing PendingIntent.
     */
    private void loadOrCreateIntent(Context context) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReplicationReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
