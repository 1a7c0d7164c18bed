// The start: a short app that runs the extension as App Inventor and Android would, under Robolectric,
// against the Firebase stand-in. Run it with: mvn -B test -Dtest=ExampleApp
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.briletia.extension.briletia.BrileTia;
import com.briletia.extension.briletia.BrileTia.RealtimeDbListenerService;
import com.briletia.stubs.firebase.FirebaseStub;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The app's screen: it prints each event its components fire. */
    public static class Screen1 extends Form {

        /**
         * Only event names are kept, in arrival order, and duplicates stay, so waitFor can count
         * repeats such as the two WriteSucceeded events; the list is synchronized so the add here
         * and the counting in waitFor never touch it at the same time.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
            System.out.println("Screen1 got: " + eventName + " " + Arrays.deepToString(args));
            events.add(eventName);
            // Returning true tells the calling component that the event was handled.
            return true;
        }

        /** Lets Android run what was posted until the event has come n times (at most 15 s). */
        void waitFor(String eventName, int n) throws InterruptedException {
            long end = System.currentTimeMillis() + 15_000;
            // Events are posted to the main looper, which Robolectric runs only when idled, so
            // each pass idles it and then counts again.
            while (Collections.frequency(events, eventName) < n) {
                // The deadline turns a hang into a failure that names the event and count, for
                // example "no PushReceived x2".
                if (System.currentTimeMillis() > end) throw new AssertionError("no " + eventName + " x" + n);
                shadowOf(Looper.getMainLooper()).idle();
                // The short sleep gives the extension's background network work time to post its
                // result before the next idle.
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void run() throws Exception {
        FirebaseStub firebase = FirebaseStub.start();
        System.out.println("Firebase stand-in at " + firebase.url());
        Application app = RuntimeEnvironment.getApplication();

        Screen1 screen1 = Robolectric.buildActivity(Screen1.class).setup().get();
        BrileTia brileTia = new BrileTia(screen1);
        // getLatestAlertDialog returns null when no dialog was shown, hence the null check before
        // reading the message.
        AlertDialog licence = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (licence != null && licence.isShowing()) {
            System.out.println("Licence dialog shown: " + shadowOf(licence).getMessage());
        }

        brileTia.SetFirebaseApiKey("example-api-key");
        // Auth and, further down, the database both point at the same local server started by
        // FirebaseStub.
        brileTia.SetAuthBaseUrl(firebase.url());
        brileTia.CreateUserWithEmail("user@example.com", "password1");
        screen1.waitFor("CreateUserSuccess", 1);
        // CreateUserWithEmail fires CreateUserSuccess and then AuthSuccess, so waiting for both
        // means the sign-in after the sign-up has also finished.
        screen1.waitFor("AuthSuccess", 1);

        brileTia.SetDatabaseUrl(firebase.url());
        brileTia.SetListenPath("notifications");
        // The grant must come before StartListener, or StartListener asks for the permission
        // instead of asking for the service.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS"); // the user allows notifications
        brileTia.StartListener();
        // Robolectric only records the service start that StartListener asks for, so the service
        // is built from that intent and given startCommand by hand.
        Intent asked = shadowOf(app).getNextStartedService();
        ServiceController<RealtimeDbListenerService> service =
                Robolectric.buildService(RealtimeDbListenerService.class, asked).create().startCommand(0, 1);

        brileTia.WriteNotificationNode("/notifications/n1", "Hello", "First message");
        brileTia.WriteNotificationNode("/notifications/n2", "Update", "Second message");
        screen1.waitFor("WriteSucceeded", 2);
        // Both writes land under "notifications", the listened path, so each one comes back as a
        // PushReceived.
        screen1.waitFor("PushReceived", 2);

        brileTia.GetAllSavedNotifications();
        screen1.waitFor("GotAllSavedNotifications", 1);

        // Teardown runs in reverse of setup: the listener and its service go first, onDelete then
        // releases the extension, and the server stops last.
        brileTia.StopListener();
        service.destroy();
        brileTia.onDelete();
        firebase.stop();
    }
}
