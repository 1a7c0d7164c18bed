// Stand-in for App Inventor's runtime (the host that loads the extension): only what BrileTia calls.
package com.google.appinventor.components.runtime;

/** Base of a component that has no view: it belongs to a screen. */
public abstract class AndroidNonvisibleComponent {

    protected final Form form;

    protected AndroidNonvisibleComponent(Form form) {
        this.form = form;
    }
}
