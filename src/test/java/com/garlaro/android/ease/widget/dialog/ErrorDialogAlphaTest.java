/*
 * Checks what closing an error dialog does to the screen behind it. The error helper builds an
 * EvteVexErrorResponse from an ErrorMessage code and its getBack flag. The close helper taps the
 * dialog's positive button and waits until the dialog is hidden. With getBack true, the tests
 * expect the screen to finish and the start screen to open in a cleared task. A refused session
 * also leads back to the start screen, and other errors leave the screen open.
 */
package com.garlaro.android.ease.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.garlaro.android.ease.data.fabric.Types.Permission.REGISTERED_USER;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evtevex.android.AppDriver;
import com.evtevex.android.activities.ScreenActivity;
import com.evtevex.android.apiclient.EvteVexCredentialsManager;
import com.evtevex.android.apiclient.EvteVexErrorResponse;
import com.evtevex.android.apiclient.EvteVexErrorResponse.ErrorMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogAlphaTest {

    private static EvteVexErrorResponse error(ErrorMessage code, boolean getBack) {
        EvteVexErrorResponse error = new EvteVexErrorResponse();
        error.setErrorMessage(code);
        error.setGetBack(getBack);
        return error;
    }

    private static void close() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Waits up to 1 s for the tapped dialog to be hidden before any assertion.
        AppDriver.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 1000);
    }

    @Test
    public void hardCloseGoesBackToTheStartScreen() {
        ScreenActivity screen = AppDriver.open("QR_CODE:abc");
        EvteVexErrorResponse error = error(ErrorMessage.PAY_INIT_TIMED_OUT_OR_INVALID_MSG, true);
        error.setWindowName("Payment");
        screen.showError(error, false);
        // The screen stays open until the dialog is dismissed.
        assertFalse(screen.isFinishing());
        close();
        assertTrue(screen.isFinishing());
        Intent back = shadowOf(screen).getNextStartedActivity();
        // The start screen is opened in a new, cleared task, so the screens before it are dropped.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, back.getFlags());
        // No data in the intent, so the screen shown is the start screen ("Welcome"), not a
        // displayable.
        assertNull(back.getData());
        assertTrue(AppDriver.texts(AppDriver.show(back)).get(0).startsWith("Welcome"));
    }

    @Test
    public void screenRefusedForItsSessionGoesBackToTheStartScreenWithNewCredentials() {
        ScreenActivity start = AppDriver.launch();
        EvteVexCredentialsManager credentials = start.getCredentialsManager();
        // Keeps the registered user's id but stores a stale session id, so the form's request is
        // refused.
        credentials.setCredentials(REGISTERED_USER, credentials.getUserId(REGISTERED_USER), "stale");
        AppDriver.tapItem(start, "menu", 1);
        // Builds the activity that menu item 1 started, so its request is sent under the stale
        // session.
        ScreenActivity form = Robolectric.buildActivity(ScreenActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        close();
        assertTrue(form.isFinishing());
        assertTrue(AppDriver.texts(AppDriver.follow(form)).get(0).startsWith("Welcome"));
        // After the refusal, the stored session id has been replaced.
        assertNotEquals("stale", credentials.getSessionId(REGISTERED_USER));
    }

    @Test
    public void softCloseFinishesAndOtherErrorsKeepTheScreen() {
        ScreenActivity screen = AppDriver.open("QR_CODE:abc");
        // getBack false leaves the screen open after the dialog closes.
        screen.showError(error(ErrorMessage.NOT_ENOUGH_MONEY_MSG, false), false);
        close();
        assertFalse(screen.isFinishing());
        // With the last argument true, show returns null instead of a dialog and finishes the
        // screen at once.
        assertNull(ErrorDialogAlpha.show(screen, error(ErrorMessage.PAY_INIT_TIMED_OUT_OR_INVALID_MSG, false), true));
        assertTrue(screen.isFinishing());
        // Finishing in this case opens no other screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
