/*
 * Tests the RealtimeDbListenerService that StartListener starts: it streams, or polls, the listen
 * paths on the Firebase server, posts a notification for each entry, fires PushReceived with title
 * and message, and saves a history for GetAllSavedNotifications. Keys already shown are kept in
 * the BrileTiaPrefs set "shown_notifications", so a restarted service skips them until
 * ClearShownNotifications or the end of the dedup window. Further tests cover payload shapes,
 * image URLs, settings passed to a running service through RealtimeDbListenerPrefs, restarts from
 * the saved config, the foreground notification and onDelete. Notifications are granted before
 * each test, since without them StartListener asks for the permission instead.
 */
package com.briletia.extension.briletia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.briletia.extension.briletia.BrileTia.RealtimeDbListenerService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ListenerTest extends StubbedTest {

    // A 2x2 PNG.
    private static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==";

    @Before
    public void grantNotifications() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    /**
     * Returns the arguments of the nth PushReceived: title first, message second.
     */
    private Object[] push(int n) {
        return screen.awaitEvent("PushReceived", n);
    }

    private void write(String path, String title, String message) {
        // Counting the WriteSucceeded events seen so far makes each call wait for its own write,
        // for example the second write waits for the second event.
        int before = screen.count("WriteSucceeded");
        ext.WriteNotificationNode(path, title, message);
        screen.awaitEvent("WriteSucceeded", before + 1);
    }

    @Test
    public void streamingPostsDataAtAndUnderThePathAndSavesTheHistory() {
        ext.SetListenPath("alerts");
        write("/alerts/early", "Before", "start");
        listen();
        // An entry written before the listener starts is still posted, as the first push.
        assertArrayEquals(new Object[]{"Before", "start"}, push(1));

        ext.WriteNotificationNode("/alerts/live", "Hello", "World");
        assertArrayEquals(new Object[]{"Hello", "World"}, push(2));
        // The message becomes the notification's text.
        assertEquals("World", posted("Hello").get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ext.GetAllSavedNotifications();
        Object[] saved = screen.awaitEvent("GotAllSavedNotifications");
        // The titles and messages come back as parallel lists in arrival order, with a third list
        // of the same length.
        assertEquals(Arrays.asList("Before", "Hello"), saved[0]);
        assertEquals(Arrays.asList("start", "World"), saved[1]);
        assertEquals(2, ((List<?>) saved[2]).size());

        ext.ClearSavedNotificationHistory();
        ext.GetAllSavedNotifications();
        // After ClearSavedNotificationHistory the title list is empty.
        assertEquals(Collections.emptyList(), screen.awaitEvent("GotAllSavedNotifications", 2)[0]);
    }

    @Test
    public void aShownKeyIsNotPostedAgainUntilClearShownNotifications() {
        ext.SetListenPath("alerts");
        write("/alerts/early", "Before", "start");
        listen();
        push(1);

        // A new service skips "early", which is already in the shown set, so the second push is
        // the new entry.
        destroyServices();
        listen();
        ext.WriteNotificationNode("/alerts/next", "Next", "one");
        assertEquals("Next", push(2)[0]);

        // Clearing the shown set lets the next service post "Before" again, as the third push.
        ext.ClearShownNotifications();
        destroyServices();
        listen();
        assertEquals("Before", push(3)[0]);
    }

    @Test
    public void eachPayloadFormIsPostedAndNullLikeValuesAreSkipped() throws Exception {
        ext.SetListenPath("feed");
        listen();
        stub.put("/feed/ready", "\"go\"");
        // A first push shows the stream is delivering before the bulk writes below.
        push(1);

        // Each put replaces /feed. Under a "notifications" wrapper each child gives title=key and
        // message=value (n1|First), and the text "null" is skipped.
        stub.put("/feed", "{\"notifications\":{\"n1\":\"First\",\"n2\":\"null\"}}");
        // c1 uses title/message, c2 uses tagTitle/tagValue, c3's single field gives key|value, and
        // the primitive c4 gives key|value; c5 ("null"), c6 (JSON null) and c7 (title only a
        // space) produce nothing.
        stub.put("/feed", "{\"c1\":{\"title\":\"T1\",\"message\":\"M1\"},\"c2\":{\"tagTitle\":\"TT\",\"tagValue\":\"TV\"},"
                + "\"c3\":{\"only\":\"one\"},\"c4\":\"prim\",\"c5\":\"null\",\"c6\":null,\"c7\":{\"title\":\" \"}}");
        // A primitive written at its own path gets the title "Notification", unlike c4, which took
        // its key as the title.
        stub.put("/feed/p", "\"Just text\"");
        // Waiting for the seventh push first means all six are there before the loop reads them in
        // order.
        push(7);

        List<String> got = new ArrayList<>();
        for (int i = 2; i <= 7; i++) got.add(push(i)[0] + "|" + push(i)[1]);
        assertEquals(Arrays.asList("n1|First", "T1|M1", "TT|TV", "only|one", "c4|prim", "Notification|Just text"), got);
    }

    @Test
    public void pollingModeReadsEachListedPath() {
        ext.SetPollingMode(true);
        ext.SetPollingConnectWindowSeconds(1);
        ext.SetListenPath(Arrays.asList("a", "b"));
        write("/a/x", "From A", "1");
        write("/b/y", "From B", "2");
        listen();

        push(2);
        // The two paths are read in no fixed order, so the titles are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("From A", "From B")), new HashSet<>(Arrays.asList(push(1)[0], push(2)[0])));
    }

    @Test
    public void anImageUrlTitleOrMessageIsDownloadedIntoTheNotification() throws Exception {
        byte[] png = Base64.getDecoder().decode(PNG);
        // A local HTTP server on a free port serves the image bytes at /pic.png.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/pic.png", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        images.start();
        String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/pic.png";
        try {
            ext.SetListenPath("img");
            listen();
            // When the title is an image URL, the message becomes the title and the image becomes
            // the large icon.
            ext.WriteNotificationNode("/img/a", url, "Thumb");
            push(1);
            // When the message is an image URL, the title stays, and the image is set both as the
            // big picture and as the large icon.
            ext.WriteNotificationNode("/img/b", "Picture", url);
            push(2);
        } finally {
            // The server is stopped before the assertions, since the images were already
            // downloaded when each push fired.
            images.stop(0);
        }
        assertNotNull(posted("Thumb").get(0).getLargeIcon());
        Notification picture = posted("Picture").get(0);
        assertNotNull(picture.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNotNull(picture.getLargeIcon());
    }

    @Test
    public void authTokenAndSoundReachTheRunningService() {
        listen();
        // The running service reads its settings from this file, and updates reach it
        // asynchronously, so the checks poll with TestScreen.await.
        SharedPreferences config = app.getSharedPreferences("RealtimeDbListenerPrefs", Context.MODE_PRIVATE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        ext.SetAuthToken("token-2");
        TestScreen.await("auth update", () -> "token-2".equals(config.getString("authToken", null)));
        ext.SignInAnonymously();
        screen.awaitEvent("AuthSuccess");
        // A sign-in forwards its new id token to the service as well.
        TestScreen.await("signed-in token", () -> ext.GetIdToken().equals(config.getString("authToken", null)));

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        ext.SetNotificationSound(tone.toString());
        // A content URI becomes the channel's sound, an unknown name falls back to the default
        // notification sound, and "silent" leaves the channel with no sound.
        TestScreen.await("channel sound", () -> tone.equals(channel(nm).getSound()));
        ext.SetNotificationSound("no_such_sound");
        TestScreen.await("default sound", () -> Settings.System.DEFAULT_NOTIFICATION_URI.equals(channel(nm).getSound()));
        ext.SetNotificationSound("silent");
        TestScreen.await("no sound", () -> channel(nm).getSound() == null);
    }

    /** The service's one live channel (deleted ones are not listed). */
    private static NotificationChannel channel(NotificationManager nm) {
        // An Android channel's sound cannot change after it is created, so exactly one channel
        // means the old one was deleted and a new one made.
        List<NotificationChannel> channels = nm.getNotificationChannels();
        assertEquals(1, channels.size());
        return channels.get(0);
    }

    @Test
    public void startingTheRunningListenerAgainEndsItsOldStreams() {
        ext.SetListenPath("alerts");
        RealtimeDbListenerService service = listen();
        ext.StartListener();
        // Android delivers a second start to the running instance, so the new intent goes to that
        // same service with start id 2.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

        ext.WriteNotificationNode("/alerts/a", "Again", "1");
        assertEquals("Again", push(1)[0]);
        // Exactly one thread still runs a StreamTask, so the restart ended the first stream rather
        // than adding a second.
        TestScreen.await("one stream task", () -> Thread.getAllStackTraces().values().stream().filter(stack ->
                Arrays.stream(stack).anyMatch(f -> f.getClassName().endsWith("$StreamTask"))).count() == 1);
    }

    @Test
    public void aRestartWithANullIntentOrABootResumesFromTheSavedConfig() {
        ext.SetListenPath("alerts");
        listen();
        destroyServices();

        ServiceController<RealtimeDbListenerService> restarted =
                Robolectric.buildService(RealtimeDbListenerService.class).create();
        // A null intent is how Android restarts a killed service, and the service then resumes the
        // saved listen path.
        restarted.get().onStartCommand(null, 0, 2);
        ext.WriteNotificationNode("/alerts/one", "After restart", "1");
        assertEquals("After restart", push(1)[0]);
        restarted.destroy();

        // The boot broadcast makes a receiver ask for the service start, which
        // startRequestedService then carries out.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        startRequestedService();
        ext.WriteNotificationNode("/alerts/two", "After boot", "2");
        TestScreen.await("push after boot", () -> posted("After boot").size() == 1);
    }

    @Test
    public void whenTheDedupWindowEndsTheShownSetIsClearedAndTheListenerRestarted() {
        listen();
        SharedPreferences prefs = app.getSharedPreferences("BrileTiaPrefs", Context.MODE_PRIVATE);
        // Seeds the shown set with one key, so that its removal shows the window ended.
        prefs.edit().putStringSet("shown_notifications", Collections.singleton("key:x")).commit();

        // With a one-minute window, nothing is stopped at 59 seconds; by 61 the set is removed,
        // not just emptied, and the service is stopped and started again.
        ext.SetDedupWindowMinutes(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(shadowOf(app).getNextStoppedService());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(prefs.getStringSet("shown_notifications", null));
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void foregroundNotificationShowsTitleAndIconUntilStopListener() {
        ext.SetForegroundTitle("Watching alerts");
        ext.SetNotificationIcon("android:drawable/ic_dialog_info");
        RealtimeDbListenerService service = listen();

        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("Watching alerts", foreground.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The "android:drawable/..." name resolves to the platform's drawable resource id.
        assertEquals(android.R.drawable.ic_dialog_info, foreground.getSmallIcon().getResId());
        assertTrue(ext.IsListenerAlreadyRunning());

        ext.StopListener();
        // StopListener asks Android to stop the service; the running check is made only after the
        // destroy Android would then do.
        assertNotNull(shadowOf(app).getNextStoppedService());
        destroyServices();
        assertFalse(ext.IsListenerAlreadyRunning());
    }

    @Test
    public void getDeviceIdReturnsTheAndroidId() {
        // Robolectric lets the test set ANDROID_ID in the secure settings.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        assertEquals("device-42", ext.GetDeviceId());
    }

    @Test
    public void onDeleteUnregistersTheReceiversAndCancelsTheDedupTask() {
        // A push broadcast limited to the app's package fires PushReceived through the extension's
        // own receiver, with no service running.
        Intent pushed = new Intent(BrileTia.ACTION_PUSH).putExtra("title", "t").setPackage(app.getPackageName());
        app.sendBroadcast(pushed);
        push(1);
        ext.SetDedupWindowMinutes(1);

        // After onDelete the second broadcast fires nothing, and 61 seconds passes the one-minute
        // window without a service stop, so the dedup task was cancelled.
        ext.onDelete();
        app.sendBroadcast(pushed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, screen.count("PushReceived"));
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
