package com.briletia.extension.briletia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** An app's screen, as App Inventor generates one: it receives the events of its components. */
public class TestScreen extends Form {

    public final List<String> names = new ArrayList<>();
    public final List<Object[]> args = new ArrayList<>();

    @Override
    public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... eventArgs) {
        names.add(eventName);
        args.add(eventArgs);
        return true;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** How many times the event has been received. */
    public int count(String eventName) {
        int n = 0;
        for (String name : names) if (name.equals(eventName)) n++;
        return n;
    }

    /** Waits for the n-th (from 1) event of that name and returns its arguments. */
    public Object[] awaitEvent(String eventName, int n) {
        await(eventName, () -> count(eventName) >= n);
        int seen = 0;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(eventName) && ++seen == n) return args.get(i);
        }
        throw new AssertionError(eventName);
    }

    public Object[] awaitEvent(String eventName) {
        return awaitEvent(eventName, 1);
    }
}
