/*
 * Checks that building a BrileTia on a screen with no purchase shows an "Extension not purchased!"
 * dialog. Its positive button opens a payment link with ACTION_VIEW and closes the dialog, and a
 * new dialog is shown again later. No server is needed, so this class does not extend StubbedTest.
 */
package com.briletia.extension.briletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Test
    public void unlicensedAppShowsPurchaseDialogThatOpensPaymentLinkAndComesBack() {
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        // The constructor alone shows the dialog, so the instance is never kept.
        new BrileTia(screen);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Extension not purchased!", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the button click posted, so the view intent is started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent purchase = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, purchase.getAction());
        assertTrue(purchase.getDataString().startsWith("https://www.paypal.com/ncp/payment/"));
        assertFalse(dialog.isShowing());

        // Within 200 seconds of main-looper time the dialog is shown again; assertNotSame proves
        // it is a new dialog, not the old one reopened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
    }
}
