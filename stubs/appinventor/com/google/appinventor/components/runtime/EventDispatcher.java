// Stand-in for App Inventor's runtime (the host that loads the extension): only what BrileTia calls.
package com.google.appinventor.components.runtime;

/** Hands a component's event to the screen the component belongs to. */
public final class EventDispatcher {

    private EventDispatcher() {}

    public static boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
        return component.form.dispatchEvent(component, eventName, args);
    }
}
