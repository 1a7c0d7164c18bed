// Stand-in for App Inventor's runtime (the host that loads the extension): only what BrileTia calls.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/** What a component is created in: the screen it belongs to, and the Activity it runs in. */
public interface ComponentContainer {

    Form $form();

    Activity $context();
}
