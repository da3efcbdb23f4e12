/*
 * Drives RaptorNativePlugin through WebLayer, which posts each call to the Capacitor bridge as the
 * page would and returns the resolved data or the rejection message. Android side effects are then
 * read from Robolectric shadows: started activities and services, notifications and channels, wake
 * locks, permission requests and network callbacks. Events are seen only after listen has
 * registered a listener and settle has run the main looper, since the bridge answers and emits on
 * the main thread. The messaging tests build RaptorMessagingService directly and feed it
 * RemoteMessage objects, with and without a running plugin.
 */
package com.priratec.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;
import com.priratec.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RaptorNativePluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Inspected through its shadow, which exposes posted notifications by id, their count and
     * deleted channels.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** The i-th file of the first shareReceived event. */
    private static JSObject sharedFile(WebLayer web, int i) throws Exception {
        // Only the first shareReceived event is read, so callers expect every shared file in a
        // single delivery.
        return JSObject.fromJSONObject(web.events("shareReceived").get(0).getJSONArray("files").getJSONObject(i));
    }

    @Test
    public void serverAddressKeepsSchemeAndHostOnly() {
        WebLayer web = WebLayer.launch();
        // Before any set, the settings carry no serverUrl key at all rather than an empty value.
        assertFalse(web.data("getSettings", "{}").has("serverUrl"));
        web.data("setServerUrl", "{\"url\":\"https://raptor.example.org\"}");
        // A path, a non-web scheme and a missing url are each rejected with the same message, and
        // none replaces the address stored just before, as the final assertion shows.
        for (String bad : new String[]{"{\"url\":\"https://raptor.example.org/files\"}",
                "{\"url\":\"ftp://raptor.example.org\"}", "{}"}) {
            assertEquals("Invalid server address", web.error("setServerUrl", bad));
        }
        assertEquals("https://raptor.example.org", web.data("getSettings", "{}").getString("serverUrl"));
    }

    @Test
    public void openExternalViewsWebLinksOnly() {
        WebLayer web = WebLayer.launch();
        // The rejected call must start no activity; it runs first so the next started activity can
        // only be the later VIEW intent.
        assertEquals("Only web addresses can be opened",
                web.error("openExternal", "{\"url\":\"intent://scan#Intent;end\"}"));
        assertNull(shadowOf(app).getNextStartedActivity());
        web.data("openExternal", "{\"url\":\"https://raptor.example.org/help\"}");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://raptor.example.org/help", view.getDataString());
    }

    @Test
    public void textSharedAtLaunchWaitsForTheListenerAsAFile() throws Exception {
        // The SEND intent arrives before any listener exists, so the plugin has to keep the share
        // until listen registers shareReceived and WebLayer flushes retained events.
        WebLayer web = WebLayer.launch(new Intent(app, MainActivity.class).setAction(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        web.listen("shareReceived");
        JSObject file = sharedFile(web, 0);
        assertEquals("Shared text.txt", file.getString("name"));
        assertEquals("text/plain", file.getString("mime"));
        // size is the UTF-8 byte count of the text, 5 for hello, and the text is read back from
        // the file path behind the reported uri.
        assertEquals(5, file.getInteger("size").intValue());
        assertEquals("hello", new String(Files.readAllBytes(new File(Uri.parse(file.getString("uri")).getPath()).toPath()),
                StandardCharsets.UTF_8));
        // Once taken, the share is gone from the activity: its intent is expected to read as
        // ACTION_MAIN.
        assertEquals(Intent.ACTION_MAIN, web.activity.getIntent().getAction());
    }

    @Test
    public void streamsSharedToTheRunningAppAreDeliveredWithTheirDetails() throws Exception {
        WebLayer web = WebLayer.launch();
        web.listen("shareReceived");
        // The files are created under cache/open and exposed through the app's FileProvider
        // authority, so the plugin receives content uris.
        File dir = new File(app.getCacheDir(), "open");
        assertTrue(dir.mkdirs());
        ArrayList<Uri> streams = new ArrayList<>();
        for (String name : new String[]{"a.txt", "b.jpg"}) {
            File f = new File(dir, name);
            Files.write(f.toPath(), name.getBytes(StandardCharsets.UTF_8));
            streams.add(FileProvider.getUriForFile(app, "com.priratec.app.fileprovider", f));
        }
        // newIntent delivers to the already running activity, the path for a share while the app
        // is open, unlike the launch-intent test above.
        web.controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        web.settle();
        assertEquals(2, web.events("shareReceived").get(0).getJSONArray("files").length());
        JSObject second = sharedFile(web, 1);
        assertEquals(streams.get(1).toString(), second.getString("uri"));
        assertEquals("b.jpg", second.getString("name"));
        assertEquals("image/jpeg", second.getString("mime"));
        assertEquals(5, second.getInteger("size").intValue());
    }

    @Test
    public void backKeyGoesToTheWebApp() {
        WebLayer web = WebLayer.launch();
        web.listen("backButton");
        // Back must become exactly one backButton event and must not finish the activity.
        web.activity.getOnBackPressedDispatcher().onBackPressed();
        web.settle();
        assertEquals(1, web.events("backButton").size());
        assertFalse(web.activity.isFinishing());
    }

    @Test
    public void networkInfoGivesTypeAndOutsideAddressesAndChangesAreSent() throws Exception {
        WebLayer web = WebLayer.launch();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network net = cm.getActiveNetwork();
        // The active network gets Wi-Fi transport through shadow capabilities, which networkInfo
        // is expected to report as wifi.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(net, caps);
        LinkProperties lp = new LinkProperties();
        // Loopback and link-local entries are added alongside two outside addresses; only the
        // outside ones may be reported.
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.1"), 8));
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("fe80::1"), 64));
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("192.0.2.20"), 24));
        byte[] v6 = InetAddress.getByName("2001:db8::5").getAddress();
        // The IPv6 address is built with scope id 3, yet it is expected back without any scope
        // suffix.
        lp.addLinkAddress(new LinkAddress(Inet6Address.getByAddress(null, v6, 3), 64));
        shadowOf(cm).setLinkProperties(net, lp);

        JSObject info = web.data("networkInfo", "{}");
        assertEquals("wifi", info.getString("type"));
        // Addresses come in the order added, the IPv6 one in Java's uncompressed form with every
        // zero group written out, each with its prefix length.
        assertEquals("[{\"address\":\"192.0.2.20\",\"prefixLength\":24},"
                + "{\"address\":\"2001:db8:0:0:0:0:0:5\",\"prefixLength\":64}]", info.getJSONArray("interfaces").toString());

        web.listen("networkChange");
        // All registered callbacks are told the network was lost, and together they must produce
        // exactly one networkChange event.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onLost(net);
        web.settle();
        assertEquals(1, web.events("networkChange").size());
    }

    @Test
    public void backgroundServiceRunsInTheForegroundUntilStoppedOrTaskRemoved() {
        // A channel under the old id raptor_files exists before launch; starting the service is
        // expected to delete it and create the four sound channels.
        notifications.createNotificationChannel(new NotificationChannel("raptor_files", "old", NotificationManager.IMPORTANCE_DEFAULT));
        WebLayer web = WebLayer.launch();
        web.data("startBackground", "{}");
        ShadowActivity.PermissionsRequest asked = shadowOf(web.activity).getLastRequestedPermission();
        // startBackground asks for POST_NOTIFICATIONS before starting ReceiveService.
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked.requestedPermissions));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReceiveService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the service start, so the service is built from the captured
        // intent and given onCreate and onStartCommand with flags 0 and start id 1.
        ServiceController<ReceiveService> service = Robolectric.buildService(ReceiveService.class, started).create().startCommand(0, 1);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(ReceiveService.CHANNEL_BACKGROUND, ongoing.getChannelId());
        // The foreground notification must be on the background channel and flagged ongoing.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        for (String id : new String[]{"raptor_files_eagle_cry", "raptor_files_eagle_whoosh", "raptor_files_system", "raptor_files_silent"}) {
            assertNotNull(notifications.getNotificationChannel(id));
        }
        assertTrue(shadowOf(notifications).isChannelDeleted("raptor_files"));

        web.data("startBackground", "{}");
        // A second start must not ask again: the last permission request is still the same object.
        assertSame(asked, shadowOf(web.activity).getLastRequestedPermission());
        web.data("stopBackground", "{}");
        assertEquals(ReceiveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Removing the task is expected to make the service stop itself, apart from
        // stopBackground, which shows only as a stop request on the application.
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void batteryStatusAndTheSettingsPagesWithTheirFallback() {
        WebLayer web = WebLayer.launch();
        // The app package is marked as exempt from battery optimization, which getBackgroundStatus
        // reports as unrestricted together with the device manufacturer.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.priratec.app", true);
        JSObject status = web.data("getBackgroundStatus", "{}");
        assertTrue(status.getBool("unrestricted"));
        assertEquals(Build.MANUFACTURER, status.getString("manufacturer"));

        Uri pkg = Uri.parse("package:com.priratec.app");
        // Without options, allowBackground opens the battery-optimization request for this
        // package; with appSettings it opens the app details page instead.
        web.data("allowBackground", "{}");
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, dialog.getAction());
        assertEquals(pkg, dialog.getData());
        web.data("allowBackground", "{\"appSettings\":true}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // checkActivities(true) makes starting an unresolvable intent fail, so with no settings
        // page registered the call rejects.
        shadowOf(app).checkActivities(true);
        assertEquals("This phone has no setting for this", web.error("allowBackground", "{}"));
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "InstalledAppDetails";
        // With only the details page registered, the battery request still cannot resolve, so the
        // default call falls back to the app details settings.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg), details);
        web.data("allowBackground", "{}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void notificationsTakeTheSoundsChannelAndCountUpFrom100() {
        WebLayer web = WebLayer.launch();
        // Ids start at 100 and rise by one per call; sound silent picks the silent channel, and an
        // unknown sound such as trumpet falls back to eagle_cry.
        web.data("notify", "{\"title\":\"Photo\",\"body\":\"from Laptop\",\"sound\":\"silent\"}");
        web.data("notify", "{\"title\":\"Photo\",\"sound\":\"trumpet\"}");
        Notification first = shadowOf(notifications).getNotification(100);
        assertEquals("raptor_files_silent", first.getChannelId());
        assertEquals("from Laptop", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("raptor_files_eagle_cry", shadowOf(notifications).getNotification(101).getChannelId());

        shadowOf(notifications).setNotificationsEnabled(false);
        // With notifications disabled the call still resolves but posts nothing, so the count
        // stays at 2.
        web.data("notify", "{\"title\":\"Photo\"}");
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void keepAwakeHoldsAndReleasesTheTransferLock() {
        WebLayer web = WebLayer.launch();
        // on true acquires a lock tagged Raptor:transfer, and on false must release that same
        // lock.
        web.data("keepAwake", "{\"on\":true}");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("Raptor:transfer", shadowOf(lock).getTag());
        assertTrue(lock.isHeld());
        web.data("keepAwake", "{\"on\":false}");
        assertFalse(lock.isHeld());
    }

    @Test
    public void minimizeMovesTheTaskToTheBack() {
        WebLayer web = WebLayer.launch();
        web.data("minimize", "{}");
        assertTrue(shadowOf(web.activity).isTaskMovedToBack());
    }

    @Test
    public void versionIsTheManifestsVersionName() {
        assertEquals("1.0", WebLayer.launch().data("getVersion", "{}").getString("version"));
    }

    @Test
    public void pushTokenIsNullWithoutFirebaseAndNewTokensReachListeners() throws Exception {
        WebLayer web = WebLayer.launch();
        // Without Firebase the token key is present with a JSON null, so both has and isNull hold.
        JSObject token = web.data("getPushToken", "{}");
        assertTrue(token.has("token"));
        assertTrue(token.isNull("token"));
        web.listen("pushToken");
        // A token refresh in the messaging service must reach the page as a pushToken event.
        Robolectric.buildService(RaptorMessagingService.class).create().get().onNewToken("token-2");
        web.settle();
        assertEquals("token-2", web.events("pushToken").get(0).getString("token"));
    }

    /**
     * Arguments come in key/value pairs: message("type", "wake") adds the data entry type=wake.
     */
    private static RemoteMessage message(String... pairs) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("raptor@fcm.googleapis.com");
        for (int i = 0; i < pairs.length; i += 2) b.addData(pairs[i], pairs[i + 1]);
        return b.build();
    }

    @Test
    public void wakeReachesTheRunningAppAndNotifiesWhenUnanswered() {
        WebLayer web = WebLayer.launch();
        web.listen("wake");
        RaptorMessagingService messaging = Robolectric.buildService(RaptorMessagingService.class).create().get();
        // With the app running, a wake becomes a wake event carrying the peer, starts
        // ReceiveService and holds a lock tagged Raptor:wake.
        messaging.onMessageReceived(message("type", "wake", "reason", "receive", "peer", "Laptop"));
        web.settle();
        assertEquals("Laptop", web.events("wake").get(0).getString("peer"));
        assertEquals(ReceiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("Raptor:wake", shadowOf(lock).getTag());
        assertTrue(lock.isHeld());
        // Notification id 2 is used for the waiting notice, which must not appear while the wake
        // is still fresh.
        assertNull(shadowOf(notifications).getNotification(2));

        // Advancing the main looper's clock 15 seconds without ackWake lets the delayed check post
        // the notice, naming the peer from the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Notification waiting = shadowOf(notifications).getNotification(2);
        assertEquals("Files waiting for you", waiting.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Laptop is sending you files. Tap to receive them.", waiting.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void answeredWakeShowsNothing() {
        WebLayer web = WebLayer.launch();
        Robolectric.buildService(RaptorMessagingService.class).create().get()
                .onMessageReceived(message("type", "wake", "reason", "receive"));
        // ackWake before the 15 seconds pass cancels the notice, so id 2 stays empty; no listener
        // is needed for this.
        web.data("ackWake", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void withNoAppRunningAWakeNotifiesAtOnceAndOtherMessagesAreIgnored() {
        // A null instance makes the service act as if no app is running.
        RaptorNativePlugin.instance = null;
        RaptorMessagingService messaging = Robolectric.buildService(RaptorMessagingService.class).create().get();
        // Only type wake is handled; a chat message posts nothing.
        messaging.onMessageReceived(message("type", "chat", "peer", "Laptop"));
        assertEquals(0, shadowOf(notifications).size());
        // With no app running the notice is posted at once: reason send picks the sending wording,
        // a missing peer reads as A device, and the channel is eagle_cry.
        messaging.onMessageReceived(message("type", "wake", "reason", "send"));
        Notification waiting = shadowOf(notifications).getNotification(2);
        assertEquals("Files waiting to be sent", waiting.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to finish sending your files to A device.", waiting.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("raptor_files_eagle_cry", waiting.getChannelId());
    }
}
