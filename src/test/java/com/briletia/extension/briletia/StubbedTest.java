package com.briletia.extension.briletia;

import com.briletia.stubs.firebase.FirebaseStub;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A screen with a BrileTia on it, as App Inventor creates one, pointed at the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubbedTest {

    protected FirebaseStub stub;
    protected TestScreen screen;
    protected BrileTia ext;

    @Before
    public void startStub() throws IOException {
        stub = FirebaseStub.start();
        screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        ext = newExtension();
    }

    protected BrileTia newExtension() {
        BrileTia b = new BrileTia(screen);
        b.SetFirebaseApiKey("test-api-key");
        b.SetAuthBaseUrl(stub.url());
        b.SetDatabaseUrl(stub.url());
        return b;
    }

    @After
    public void stopStub() {
        ext.onDelete();
        stub.stop();
    }
}
