/*
 * Base for the extension's Robolectric tests: before each test it starts a FirebaseStub server,
 * builds a TestScreen activity and creates a BrileTia aimed at that server, and after each test it
 * destroys the services, calls onDelete and stops the server. Robolectric only records service
 * starts, so listen and startRequestedService build the service from the recorded intent and keep
 * its controller, and destroyServices later destroys every controller kept.
 */
package com.briletia.extension.briletia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.briletia.extension.briletia.BrileTia.RealtimeDbListenerService;
import com.briletia.stubs.firebase.FirebaseStub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A screen with a BrileTia on it, as App Inventor creates one, pointed at the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubbedTest {

    protected FirebaseStub stub;
    protected TestScreen screen;
    protected BrileTia ext;
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the controllers started here, so teardown can destroy each of them.
     */
    private final List<ServiceController<RealtimeDbListenerService>> services = new ArrayList<>();

    @Before
    public void startStub() throws IOException {
        stub = FirebaseStub.start();
        screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        ext = newExtension();
    }

    /**
     * Every instance gets the same API key and the same server for auth and the database, so
     * reopened instances in the tests behave like the first one.
     */
    protected BrileTia newExtension() {
        BrileTia b = new BrileTia(screen);
        b.SetFirebaseApiKey("test-api-key");
        b.SetAuthBaseUrl(stub.url());
        b.SetDatabaseUrl(stub.url());
        return b;
    }

    /** Starts the service intent the app last asked for, as Android would. */
    protected RealtimeDbListenerService startRequestedService() {
        // getNextStartedService consumes the recorded intent, so each call handles exactly one
        // request.
        Intent requested = shadowOf(app).getNextStartedService();
        assertNotNull("no service start was asked for", requested);
        ServiceController<RealtimeDbListenerService> controller =
                Robolectric.buildService(RealtimeDbListenerService.class, requested).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    /** StartListener, then the service start it asked for. */
    protected RealtimeDbListenerService listen() {
        ext.StartListener();
        return startRequestedService();
    }

    /** Stops the services started here, as Android does after stopService. */
    protected void destroyServices() {
        for (ServiceController<RealtimeDbListenerService> controller : services) controller.destroy();
        // Clearing the list keeps the destroy in teardown from destroying a controller a second
        // time.
        services.clear();
    }

    /** The notifications posted with that title. */
    protected List<Notification> posted(String title) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> out = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing title into "null" instead of throwing.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) out.add(n);
        }
        return out;
    }

    @After
    public void stopStub() {
        // The services go first, then onDelete, then the server.
        destroyServices();
        ext.onDelete();
        stub.stop();
    }
}
