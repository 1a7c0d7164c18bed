/*
 * Tests what follows a tap on a posted notification and how StartListener deals with the
 * notification permission. A tap sends the notification's PendingIntent, which fires PushClicked
 * and relaunches the app's launcher screen; the same title and message fire PushClicked only once.
 * A click that arrives while the app is closed is saved with a timestamp and replayed once by
 * CheckPendingClick if it is recent. Without POST_NOTIFICATIONS, StartListener opens
 * PermissionRequestActivity instead of the service, and a grant there relaunches the app with a
 * fresh task.
 */
package com.briletia.extension.briletia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.briletia.extension.briletia.BrileTia.PermissionRequestActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ClickAndPermissionTest extends StubbedTest {

    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    /** The app's first screen is its launcher activity, as in an App Inventor app. */
    @Before
    public void registerLauncher() throws Exception {
        // Registering TestScreen with a MAIN/LAUNCHER filter gives the package manager an activity
        // to resolve, and the tap and grant tests expect that activity to be the one relaunched.
        ComponentName first = new ComponentName(app, TestScreen.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(first);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(first, launcher);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingANotificationFiresPushClickedOnceAndLaunchesTheApp() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        ext.SetListenPath("alerts");
        ext.WriteNotificationNode("/alerts/a", "Tap me", "now");
        screen.awaitEvent("WriteSucceeded");
        listen();
        screen.awaitEvent("PushReceived");

        PendingIntent tap = posted("Tap me").get(0).contentIntent;
        // The PendingIntent's saved intent is limited to the app's own package.
        assertEquals(app.getPackageName(), shadowOf(tap).getSavedIntent().getPackage());
        tap.send();
        idle();
        assertArrayEquals(new Object[]{"Tap me", "now"}, screen.awaitEvent("PushClicked"));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(TestScreen.class.getName(), launch.getComponent().getClassName());
        // The relaunch carries the push_from_extension flag.
        assertTrue(launch.getBooleanExtra("push_from_extension", false));

        // The relaunched screen replays its launching click: it has fired already.
        ext.CheckPendingClick();
        idle();
        // The count stays at 1 because the click that launched the screen has already fired.
        assertEquals(1, screen.count("PushClicked"));
    }

    @Test
    public void pushClickedIsNotFiredTwiceForTheSameTitleAndMessage() {
        // Three calls with two distinct title and message pairs give two events; the repeated pair
        // is dropped.
        ext.PushClicked("Same", "click");
        ext.PushClicked("Same", "click");
        ext.PushClicked("Other", "click");

        assertEquals(2, screen.count("PushClicked"));
    }

    @Test
    public void checkPendingClickReplaysAFreshColdStartClickOnceAndNoStaleOne() {
        // After onDelete only the receiver declared in the manifest hears the broadcast, and it
        // saves the click for later.
        ext.onDelete(); // the app is closed: only the manifest's ClickReceiver hears the click
        Intent click = new Intent(BrileTia.ACTION_PUSH_CLICK).putExtra("title", "Cold").putExtra("message", "start");
        app.sendBroadcast(click);
        idle();

        BrileTia reopened = newExtension();
        reopened.CheckPendingClick();
        // Two calls replay the saved click only once.
        reopened.CheckPendingClick();
        idle();
        assertArrayEquals(new Object[]{"Cold", "start"}, screen.awaitEvent("PushClicked"));
        assertEquals(1, screen.count("PushClicked"));
        reopened.onDelete();

        app.sendBroadcast(click);
        idle();
        // The file name and key must match the ones the extension stores the click time under.
        SharedPreferences prefs = app.getSharedPreferences("BrileTiaPrefs", Context.MODE_PRIVATE);
        // Backdating the saved click by 11 seconds makes it older than the replay window, so the
        // next instance does not fire it and the count stays at 1.
        prefs.edit().putLong("pending_click_ts", System.currentTimeMillis() - 11_000L).commit();
        BrileTia late = newExtension();
        late.CheckPendingClick();
        idle();
        assertEquals(1, screen.count("PushClicked"));
        late.onDelete();
    }

    @Test
    public void withoutThePermissionStartListenerAsksForItAndAGrantRelaunchesTheApp() {
        ext.StartListener();
        // No service start is recorded; the permission request is started instead.
        assertNull(shadowOf(app).getNextStartedService());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), ask.getComponent().getClassName());

        PermissionRequestActivity requester = Robolectric.buildActivity(PermissionRequestActivity.class, ask).setup().get();
        // The activity asks for POST_NOTIFICATIONS as soon as it is created.
        assertEquals(POST_NOTIFICATIONS, shadowOf(requester).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // Robolectric does not deliver a permission result, so the test grants the permission and
        // then calls the callback itself.
        requester.onRequestPermissionsResult(1402, new String[]{POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The relaunch is started within a second of the grant, so idling for one second lets it
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(TestScreen.class.getName(), relaunch.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the relaunched screen start a new task.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
