/*
 * Keeps the process alive in the background by running a foreground service with an ongoing,
 * silent, low-priority notification. It also owns every notification channel, including the ones
 * RaptorMessagingService posts on. start and stop are the entry points. onStartCommand creates the
 * channels before calling startForeground, so the channel exists when the notification is shown.
 * Each file channel is tied to one sound setting, because a channel's sound is fixed once it is
 * created. fileChannel maps a setting to its row, and sound turns a raw name into a resource URI.
 */
package com.priratec.nativebridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Foreground service that keeps the process alive while the app is in the background,
 * so files can still be received. Also owns the notification channels.
 */
public class ReceiveService extends Service {

    static final String CHANNEL_BACKGROUND = "raptor_background";
    static final int ACCENT = 0xFF0094C6;
    /**
     * A fixed id, so a repeated onStartCommand replaces the ongoing notification rather than
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    // Channels from earlier versions, deleted so only the current ones remain
    // (a channel's sound is fixed at creation).
    private static final String[] OLD_CHANNELS = {"raptor_files", "raptor_files_whoosh", "raptor_files_eagle", "raptor_files_wing"};
    // { settings id, channel id, label, raw sound name or null }
    //   null sound = system default; "" = silent. Sound names map to res/raw/<name>.
    private static final String[][] FILE_CHANNELS = {
        {"eagle-cry",     "raptor_files_eagle_cry",     "Received files",                "raptor_eagle_cry"},
        {"eagle-whoosh",  "raptor_files_eagle_whoosh",  "Received files (eagle whoosh)", "raptor_eagle_whoosh"},
        {"system",        "raptor_files_system",        "Received files (system sound)", null},
        {"silent",        "raptor_files_silent",        "Received files (silent)",       ""},
    };

    static void start(Context c) {
        Intent i = new Intent(c, ReceiveService.class);
        // From Android 8 a background start must use startForegroundService, and the service must
        // then call startForeground promptly, which onStartCommand does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
        else c.startService(i);
    }

    static void stop(Context c) {
        c.stopService(new Intent(c, ReceiveService.class));
    }

    static void createChannels(Context c) {
        // Notification channels only exist from API 26; on earlier versions the builder settings
        // apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);

        NotificationChannel bg = new NotificationChannel(CHANNEL_BACKGROUND, "Receiving in the background", NotificationManager.IMPORTANCE_LOW);
        bg.setDescription("Shown while Raptor stays connected to receive files.");
        bg.setShowBadge(false);
        // Creating a channel whose id already exists leaves its sound and the user's settings
        // unchanged, so calling this on every start is harmless.
        nm.createNotificationChannel(bg);

        AudioAttributes notifAttrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        for (String[] f : FILE_CHANNELS) {
            // For example, the "silent" row has "", so it gets IMPORTANCE_LOW and no sound. The
            // "system" row has null, so it keeps the default sound at IMPORTANCE_DEFAULT.
            boolean silent = "".equals(f[3]);
            NotificationChannel ch = new NotificationChannel(f[1], f[2], silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("A file arrived from one of your devices or contacts.");
            if (silent) ch.setSound(null, null);
            else if (f[3] != null) ch.setSound(sound(c, f[3]), notifAttrs);
            // null = system default
            nm.createNotificationChannel(ch);
        }
        // Runs after the current channels are created, so only the four rows in FILE_CHANNELS plus
        // the background channel remain.
        for (String id : OLD_CHANNELS) nm.deleteNotificationChannel(id);
    }

    static Uri sound(Context c, String name) {
        // getIdentifier returns 0 when no raw resource has that name, which gives a URI ending in
        // "/0".
        int res = c.getResources().getIdentifier(name, "raw", c.getPackageName());
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + c.getPackageName() + "/" + res);
    }

    static String[] fileChannel(String sound) {
        // Matches on the settings id in column 0; for example, "system" returns the row whose
        // sound is null.
        for (String[] f : FILE_CHANNELS) if (f[0].equals(sound)) return f;
        return FILE_CHANNELS[0]; // default: eagle cry
    }

    /** Tapping a Raptor notification brings the app's existing task to the front. */
    static PendingIntent openAppIntent(Context c) {
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // getLaunchIntentForPackage can return null; the empty Intent avoids a null dereference in
        // addFlags.
        if (launch == null) launch = new Intent();
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking a new copy.
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, every caller shares one PendingIntent.
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        return PendingIntent.getActivity(c, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createChannels(this);
        Notification n = new NotificationCompat.Builder(this, CHANNEL_BACKGROUND)
            .setSmallIcon(R.drawable.ic_stat_raptor)
            .setColor(ACCENT)
            .setContentTitle("Raptor is ready to receive files")
            .setContentText("Files from your devices arrive even when the app is in the background.")
            .setContentIntent(openAppIntent(this))
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
        // specialUse on Android 14+, dataSync on Android 10 to 13.
        int type = 0;
        // type stays 0 below Android 10, where startForeground takes no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        // ServiceCompat drops the type argument on versions that don't accept one.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, n, type);
        // If the system kills the process, the service is not recreated until start is called
        // again.
        return Service.START_NOT_STICKY;
    }

    // Stop when the app is swiped away from recents.
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stopping the service also removes its foreground notification.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled only through start and stop.
        return null;
    }
}
