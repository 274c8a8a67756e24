/*
 * Tests how EvteVexErrorResponse turns its error code, parameters, additional message and display
 * fields into the dialog text and title. It also tests which close action it reports. The helpers
 * build a response from a code and run generateErrorMessage with the test application's resources.
 */
package com.evtevex.android.apiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evtevex.android.apiclient.EvteVexErrorResponse.ErrorMessage;
import com.garlaro.android.ease.widget.dialog.ErrorDialogAlpha.CloseActivityAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EvteVexErrorResponseTest {

    /**
     * The application context supplies the string resources the messages are read from.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    private static EvteVexErrorResponse error(ErrorMessage code, String additional, String... parameters) {
        EvteVexErrorResponse error = new EvteVexErrorResponse();
        error.setErrorMessage(code);
        error.setAdditionalMessage(additional);
        // No parameters are stored as null, not as an empty array, so a call with no parameters
        // tests the null case.
        error.setErrorParameters(parameters.length > 0 ? parameters : null);
        return error;
    }

    private String message(ErrorMessage code, String additional, String... parameters) {
        return error(code, additional, parameters).generateErrorMessage(mContext);
    }

    @Test
    public void messagesMappedFromTheCode() {
        // A null code gives the generic text with the additional message on a new line.
        assertEquals("Something went wrong.\nx", message(null, "x"));
        assertEquals("Cannot connect to the service. Check your connection and try again.", message(ErrorMessage.PROTOCOL_ERROR_MSG, "x"));
        // The parameter is read as epoch milliseconds and formatted with the default date-time
        // format; "tomorrow" and a missing parameter both fall back to the plain sentence.
        assertEquals("Your account is locked until " + DateFormat.getDateTimeInstance().format(new Date(1700000000000L)) + ".",
                message(ErrorMessage.ACCOUNT_LOCKED_MSG, null, "1700000000000"));
        assertEquals("Your account is locked.", message(ErrorMessage.ACCOUNT_LOCKED_MSG, null, "tomorrow"));
        assertEquals("Your account is locked.", message(ErrorMessage.ACCOUNT_LOCKED_MSG, null));
        // For SYSTEM_ERROR_MSG the additional message chooses the text: "SERVICE_UNAVAILABLE" has
        // its own text, and any other value gets the general one.
        assertEquals("The service is unavailable at the moment.", message(ErrorMessage.SYSTEM_ERROR_MSG, "SERVICE_UNAVAILABLE"));
        assertEquals("The service had a problem. Try again later.", message(ErrorMessage.SYSTEM_ERROR_MSG, "busy"));
        // The parameter is appended as the remaining attempts; without one, only "Wrong password."
        // is shown.
        assertEquals("Wrong password. Attempts left: 2.", message(ErrorMessage.NOT_AUTHORIZED_MSG, null, "2"));
        assertEquals("Wrong password.", message(ErrorMessage.NOT_AUTHORIZED_MSG, "x"));
        assertEquals("There is not enough money on the account.", message(ErrorMessage.NOT_ENOUGH_MONEY_MSG, "x"));
        // A code with no mapped text shows the code name plus the additional message.
        assertEquals("PAYMENT_FAILED_MSG\nx", message(ErrorMessage.PAYMENT_FAILED_MSG, "x"));
    }

    @Test
    public void displayMessagesAndWindowNameTakePrecedence() {
        EvteVexErrorResponse error = new EvteVexErrorResponse();
        // A fresh response has nothing to describe, and its title defaults to "Error".
        assertFalse(error.canGenerateDescription());
        assertEquals("Error", error.generateErrorTitle(mContext));
        error.setDisplayableMessage("Shown B");
        assertTrue(error.canGenerateDescription());
        assertEquals("Shown B", error.generateErrorMessage(mContext));
        error.setDisplayMessage("Shown A");
        // displayMessage wins over displayableMessage.
        assertEquals("Shown A", error.generateErrorMessage(mContext));
        error.setErrorMessage(ErrorMessage.BAD_PAY_REF_MSG);
        error.setDisplayMessage("");
        // With displayMessage emptied and a code set, the code's text is returned even though
        // displayableMessage is still "Shown B".
        assertEquals("The payment reference is not valid.", error.generateErrorMessage(mContext));
        error.setWindowName("");
        // An empty window name is used as it is, so the title is empty rather than "Error".
        assertEquals("", error.generateErrorTitle(mContext));
    }

    @Test
    public void closeActionGetBackBeforePaymentTimeoutBeforeTheSetOne() {
        EvteVexErrorResponse error = error(ErrorMessage.INVALID_SESSION_ID_MSG, null);
        assertTrue(error.isInvalidSessionError());
        // No close action is reported until one is set, even for an invalid session.
        assertNull(error.getCloseActivityAction());
        error.setCloseActivityAction(CloseActivityAction.SOFT_CLOSE);
        assertEquals(CloseActivityAction.SOFT_CLOSE, error.getCloseActivityAction());
        error.setErrorMessage(ErrorMessage.PAY_INIT_TIMED_OUT_OR_INVALID_MSG);
        error.setCloseActivityAction(CloseActivityAction.HARD_CLOSE);
        // For a payment-init timeout, SOFT_CLOSE is reported although HARD_CLOSE was just set.
        assertEquals(CloseActivityAction.SOFT_CLOSE, error.getCloseActivityAction());
        error.setGetBack(true);
        // getBack overrides both, giving HARD_CLOSE: getBack beats the timeout code, which beats
        // the action that was set.
        assertEquals(CloseActivityAction.HARD_CLOSE, error.getCloseActivityAction());
        // The invalid-session flag follows the current code, which is no longer
        // INVALID_SESSION_ID_MSG.
        assertFalse(error.isInvalidSessionError());
    }
}
