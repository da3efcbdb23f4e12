/*
 * Handles Firebase push traffic by passing new tokens to the running RaptorNativePlugin instance
 * and acting only on data messages whose type is "wake". A wake is offered to the plugin first.
 * Only when no plugin is running, or its wake call returns false, does the service post a "files
 * waiting" notification. That notification reuses ReceiveService's channels, accent colour and tap
 * intent.
 */
package com.priratec.nativebridge;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class RaptorMessagingService extends FirebaseMessagingService {

    // Distinct from ReceiveService's notification id (1) so the two never collide.
    private static final int WAITING_NOTIFICATION_ID = 2;

    @Override
    public void onNewToken(String token) {
        // The static instance is null when no plugin is running, and then nothing here records the
        // token.
        RaptorNativePlugin plugin = RaptorNativePlugin.instance;
        if (plugin != null) plugin.pushTokenChanged(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Messages with any other type, or no type at all, are ignored.
        if ("wake".equals(data.get("type"))) {
            // Hand the wake to the running plugin if there is one and it accepts it.
            RaptorNativePlugin plugin = RaptorNativePlugin.instance;
            if (plugin != null && plugin.wake(data)) return;
            // Otherwise tell the user to open the app.
            showWaiting(this, data.get("reason"), data.get("peer"));
        }
    }

    /** Let the user know something is waiting and that they should open Raptor — never claim
     *  it has arrived. */
    static void showWaiting(Context ctx, String reason, String peer) {
        // This path can run while ReceiveService has never started, so the channels are made here
        // before posting.
        ReceiveService.createChannels(ctx);
        SharedPreferences prefs = ctx.getSharedPreferences("raptor", Context.MODE_PRIVATE);
        // An unknown or missing "sound" setting falls back to the eagle-cry row. ch[1] is its
        // channel id and ch[3] its raw sound name.
        String[] ch = ReceiveService.fileChannel(prefs.getString("sound", "eagle-cry"));
        String who = (peer == null || peer.isEmpty()) ? "A device" : peer;
        boolean outgoing = "send".equals(reason);
        NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, ch[1])
            .setSmallIcon(R.drawable.ic_stat_raptor)
            .setColor(ReceiveService.ACCENT)
            .setContentTitle(outgoing ? "Files waiting to be sent" : "Files waiting for you")
            .setContentText(outgoing
                ? "Tap to finish sending your files to " + who + "."
                : who + " is sending you files. Tap to receive them.")
            .setContentIntent(ReceiveService.openAppIntent(ctx))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true);
        // Repeats the channel's sound choice on the builder, which is what decides sound below
        // Android 8. "" means silent, a name plays that raw file, and null uses the system
        // default.
        if ("".equals(ch[3])) n.setSilent(true);
        else if (ch[3] != null) n.setSound(ReceiveService.sound(ctx, ch[3]));
        else n.setDefaults(NotificationCompat.DEFAULT_SOUND);
        try { NotificationManagerCompat.from(ctx).notify(WAITING_NOTIFICATION_ID, n.build()); }
        catch (SecurityException ignored) {} // notification permission not granted
    }
}
