// Stand-in for App Inventor's runtime (the host that loads the extension): only what BrileTia calls.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/**
 * A screen of the app. An app's screen subclasses it and overrides dispatchEvent
 * to receive the events its components fire.
 */
public class Form extends Activity implements ComponentContainer {

    @Override
    public Form $form() { return this; }

    @Override
    public Activity $context() { return this; }

    /** Receives an event fired by a component on this screen; true when it was handled. */
    public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
        return false;
    }
}
