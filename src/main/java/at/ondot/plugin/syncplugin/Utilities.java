/*
 * Notification helpers for API 26 and up, plus a permission check. getForegroundNotification
 * registers the low-importance background channel, then builds a service notification with an
 * indeterminate progress bar. Its title depends on the locale and its icon is looked up by
 * resource name at runtime. createNotificationChannel registers a separate high-importance channel
 * and returns that channel's id so callers can build notifications on it.
 */
package at.ondot.plugin.syncplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.util.Locale;

class Utilities {

    private static final String BACKGROUND_NOTIFICATION_CHANNEL_ID = "at.ondot.shippingnetv2.backgroundservice";
    private static final String NOTIFICATION_CHANNEL_ID = "at.ondot.shippingnetv2.notification";

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationBackgroundServiceChannel(Context context) {
        final NotificationChannel mChannel = new NotificationChannel(
                BACKGROUND_NOTIFICATION_CHANNEL_ID,
                "Background Service",
                NotificationManager.IMPORTANCE_LOW);

        // Private visibility hides the notification's content on a secure lock screen.
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    static String createNotificationChannel(Context context) {
        final NotificationChannel mChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Notification",
                NotificationManager.IMPORTANCE_HIGH);

        // Public visibility shows the full content even on a secure lock screen.
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(mChannel);

        return NOTIFICATION_CHANNEL_ID;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    static Notification getForegroundNotification(Context ctx) {

        // On API 26 and up a notification must name an existing channel, so the channel is
        // registered here before building.
        createNotificationBackgroundServiceChannel(ctx);

        String text = "Synchronisation active";

        // Locale.GERMAN gives the tag "de", so "de-AT" and "de-DE" both select the German title;
        // "en-US" keeps the English one.
        if (Locale.getDefault().toLanguageTag().startsWith(Locale.GERMAN.toLanguageTag()))
            text = "Synchronisation aktiv";

        // setProgress(0, 0, true) shows an indeterminate progress bar instead of a numbered one.
        return new NotificationCompat.Builder(ctx, BACKGROUND_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(Utilities.getNotificationIcon(ctx))
                .setContentTitle(text)
                .setPriority(NotificationManager.IMPORTANCE_DEFAULT)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setProgress(0, 0, true)
                .build();
    }




    static int getNotificationIcon(Context context) {
        // Looks up the icon by name in the app's mipmap resources; getIdentifier returns 0 when no
        // such resource exists.
        return context.getResources().getIdentifier("ic_shippingnet_notification_logo", "mipmap", context.getPackageName());
    }


    /**
     * Permission permission prüfen
     *
     * @param permission Vollständiger Name der Permission
     * @return <b>true</b> falls Permission gesetzt ansonsten <b>false</b>
     */
    static boolean checkPermission(Context ctx, String permission) {
        // Returns true only for PERMISSION_GRANTED; any other result gives false.
        if (ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
}
