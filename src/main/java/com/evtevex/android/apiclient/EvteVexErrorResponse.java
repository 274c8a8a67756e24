/*
 * Carries a server error code, an extra message, code-specific parameters, a window name and two
 * override messages, and turns them into a dialog title, message and close action.
 * generateErrorMessage prefers the override messages and otherwise maps the error code to a
 * localized string through errorMessageToStringMsg. The get-back flag and the error code together
 * decide how the activity is closed after the dialog.
 */
package com.evtevex.android.apiclient;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.widget.dialog.ErrorDialogAlpha;
import com.evtevex.android.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class EvteVexErrorResponse extends ErrorResponse {

    /**
     * Constants with no case in errorMessageToStringMsg, such as CAPTCHA_REQUIRED_MSG,
     * INVALID_DATA, the bonus and external top-up values and PAYMENT_FAILED_MSG, reach its default
     * branch and are shown by their constant name.
     */
    public enum ErrorMessage {
        ACCOUNT_ALREADY_OWNED_MSG,
        NOTIFICATION_FAILED_MSG,
        NOT_AUTHORIZED_MSG,
        CAPTCHA_REQUIRED_MSG,

        PROTOCOL_ERROR_MSG,
        COMMUNICATION_PROBLEM_MSG,

        SYSTEM_ERROR_MSG,
        BAD_ACCOUNT_ID_MSG,
        ACCOUNT_LOCKED_MSG,
        ACCOUNT_FROZEN_MSG,
        MAX_SESSIONS_OPEN_MSG,
        INVALID_SESSION_ID_MSG,

        PAY_INIT_TIMED_OUT_OR_INVALID_MSG,
        BAD_PAYER_ACCOUNT_MSG,
        BAD_RECEIVER_ACCOUNT_MSG,
        UNKNOWN_RECEIVER_MSG,
        NOT_ENOUGH_MONEY_MSG,
        PAYMENT_REJECTED_MSG,
        MISSING_REQUIRED_DATA,
        NO_CHARGE_REQUIRED_MSG,
        DAILY_LIMIT_EXCEEDED_MSG,
        MONTHLY_LIMIT_EXCEEDED_MSG,
        CANT_PAY_FEE_MSG,
        BELOW_MINIMUM_AMOUNT_MSG,
        PAYMENT_WITHOUT_AMOUNT,
        BAD_PAY_REF_MSG,
        PENDING_PAYMENT_ALREADY_CONFIRMED_MSG,
        PENDING_PAYMENT_ALREADY_CANCELLED_MSG,
        INSECURE_CREDENTIALS,

        EXTERNAL_TOP_UP_ALREADY_PROCESSED,
        EXTERNAL_TOP_UP_PROCESSING_FAILURE,
        INVALID_DATA,
        BONUS_END_DATA_BEFORE_HELD_IN_DB,
        BONUS_END_DATA_BEFORE_START_DATA,
        BONUS_PROGRAM_EXISTS_FOR_THIS_USER, PAYMENT_FAILED_MSG
    }

    /**
     * Only the null, SYSTEM_ERROR_MSG and default paths read the additional message; only
     * ACCOUNT_LOCKED_MSG and NOT_AUTHORIZED_MSG read the parameters.
     */
    private static String errorMessageToStringMsg(Context c, ErrorMessage errorMessage, String additionalMessage, String[] errorParameters) {
        final Resources resources = c.getResources();

        // With no error code the default message is shown, followed by the additional message on a
        // new line when it is non-empty.
        if (errorMessage == null) {
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(c.getResources().getString(R.string.error_default_msg));
            if (!TextUtils.isEmpty(additionalMessage)) {
                stringBuilder.append('\n');
                stringBuilder.append(additionalMessage);
            }
            return stringBuilder.toString();
        }

        switch (errorMessage) {
            case PROTOCOL_ERROR_MSG:
            case COMMUNICATION_PROBLEM_MSG:
                return resources.getString(R.string.error_communication_msg);
            case BAD_ACCOUNT_ID_MSG:
                return resources.getString(R.string.error_bad_account_id_msg);
            case ACCOUNT_LOCKED_MSG:
                // The first parameter holds the lock time in milliseconds. If it is missing, is not a
                // number, or the formatted string resource is missing, the generic locked message
                // is used instead.
                final String dateErrorParameter = errorParameters == null || errorParameters.length <= 0 ? null : errorParameters[0];
                if (dateErrorParameter != null) {
                    try {
                        // For example "0" gives the epoch instant, formatted in the device's
                        // default date-time style and inserted into the locked-date message.
                        final long milis = Long.parseLong(dateErrorParameter);
                        final Date d = new Date(milis);
                        return resources.getString(R.string.error_account_locked_date_msg, SimpleDateFormat.getDateTimeInstance().format(d));
                    } catch (NumberFormatException nfe) {
                    } catch (Resources.NotFoundException e) {
                        // do nothing
                    }
                }
                return resources.getString(R.string.error_account_locked_msg);
            case ACCOUNT_FROZEN_MSG:
                return resources.getString(R.string.error_account_frozen_msg);
            case MAX_SESSIONS_OPEN_MSG:
                return resources.getString(R.string.error_max_session_open_msg);
            case SYSTEM_ERROR_MSG:
                // The additional message is compared with a resource string rather than shown; a
                // match selects the unavailable-service text, anything else the generic system
                // error.
                if(!TextUtils.isEmpty(additionalMessage) && additionalMessage.equals(resources.getString(R.string.SERVICE_UNAVAILABLE_ERROR_ADDITIONAL_MESSAGE))) {
                    return resources.getString(R.string.error_system_msg_unavailable);
                }
                else {
                    return resources.getString(R.string.error_system_msg);
                }
            case INVALID_SESSION_ID_MSG:
                return resources.getString(R.string.error_invalid_session_msg);
            case BAD_PAYER_ACCOUNT_MSG:
                return resources.getString(R.string.error_bad_payer_account_msg);
            case BAD_RECEIVER_ACCOUNT_MSG:
                return resources.getString(R.string.error_bad_receiver_account_msg);
            case UNKNOWN_RECEIVER_MSG:
                return resources.getString(R.string.error_unknown_receiver_msg);
            case NOT_ENOUGH_MONEY_MSG:
                return resources.getString(R.string.error_not_enough_money_msg);
            case PAYMENT_REJECTED_MSG:
                return resources.getString(R.string.error_payment_rejected);
            case MISSING_REQUIRED_DATA:
                return resources.getString(R.string.error_missing_required_data);
            case NO_CHARGE_REQUIRED_MSG:
                return resources.getString(R.string.error_no_charge_required);
            case DAILY_LIMIT_EXCEEDED_MSG:
                return resources.getString(R.string.error_daily_limit_exceeded);
            case MONTHLY_LIMIT_EXCEEDED_MSG:
                return resources.getString(R.string.error_monthly_limit_exceeded);
            case CANT_PAY_FEE_MSG:
                return resources.getString(R.string.error_cant_pay_fee);
            case BELOW_MINIMUM_AMOUNT_MSG:
                return resources.getString(R.string.error_below_minimum_account);
            case PAYMENT_WITHOUT_AMOUNT:
                return resources.getString(R.string.error_payment_without_amount);
            case BAD_PAY_REF_MSG:
                return resources.getString(R.string.error_bad_pay_reference);
            case NOTIFICATION_FAILED_MSG:
                return resources.getString(R.string.error_notification_failed);
            case INSECURE_CREDENTIALS:
                return resources.getString(R.string.error_insecure_credentials);
            case PAY_INIT_TIMED_OUT_OR_INVALID_MSG:
                return resources.getString(R.string.error_payment_timeout);
            case NOT_AUTHORIZED_MSG:
                // The first parameter is inserted as it stands, so {"2"} puts "2" into the
                // attempts message and an empty string is inserted as empty; a null or empty array
                // gives the plain wrong-password message.
                final String errorAttemptsLeftParameter = errorParameters != null && errorParameters.length > 0 ? errorParameters[0] : null;
                if (errorAttemptsLeftParameter == null) {
                    return resources.getString(R.string.error_wrong_password_msg);
                } else {
                    return resources.getString(R.string.error_wrong_password_attempts_msg, errorAttemptsLeftParameter);
                }
            case ACCOUNT_ALREADY_OWNED_MSG:
                return resources.getString(R.string.error_account_already_owned);
            default:
                // For example INVALID_DATA with additional message "x" yields "INVALID_DATA", a
                // newline and "x".
                final StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(errorMessage.toString());
                if (!TextUtils.isEmpty(additionalMessage)) {
                    stringBuilder.append('\n');
                    stringBuilder.append(additionalMessage);
                }
                return stringBuilder.toString();
        }
    }

    /**
     * Error code, extra text and parameters that feed errorMessageToStringMsg.
     */
    private ErrorMessage mErrorMessage;
    private String mAdditionalMessage;
    private String[] mErrorParameters;

    /**
     * The window name becomes the dialog title; either display message, when set and non-empty,
     * replaces the code-derived text.
     */
    private String mWindowName;
    private String mDisplayMessage;
    private String mDisplayableMessage;

    /**
     * When set, the activity is closed hard regardless of the error code.
     */
    private boolean mGetBack;

    public void setGetBack(boolean getBack) {
        mGetBack = getBack;
    }

    public boolean isGetBack() {
        return mGetBack;
    }

    public ErrorMessage getErrorMessage() {
        return mErrorMessage;
    }

    public String getAdditionalMessage() {
        return mAdditionalMessage;
    }

    public String[] getErrorParameters() {
        return mErrorParameters;
    }

    public void setErrorMessage(ErrorMessage errorMessage) {
        mErrorMessage = errorMessage;
    }

    public void setAdditionalMessage(String additionalMessage) {
        mAdditionalMessage = additionalMessage;
    }


    public void setErrorParameters(String[] errorParameters) {
        mErrorParameters = errorParameters;
    }

    public String getDisplayMessage() {
        return mDisplayMessage;
    }

    public String getDisplayableMessage() {
        return mDisplayableMessage;
    }

    public String getWindowName() {
        return mWindowName;
    }

    public void setDisplayMessage(String message) {
        mDisplayMessage = message;
    }

    public void setDisplayableMessage(String message) {
        mDisplayableMessage = message;
    }

    public void setWindowName(String windowName) {
        mWindowName = windowName;
    }

    @Override
    public boolean canGenerateDescription() {
        // True when at least one source of message text is set.
        return mErrorMessage != null || mDisplayableMessage != null | mDisplayMessage != null;
    }

    @Override
    public void showAlternativeErrorMessage(boolean showAlternative) {
    }

    @Override
    public String generateErrorTitle(Context c) {
        // Any non-null window name replaces the default title, even an empty one.
        String title = c.getResources().getString(R.string.error_default_title);

        if(getWindowName() != null) {
            title = getWindowName();
        }

        return title;
    }

    @Override
    public String generateErrorMessage(Context c) {
        String message = null;

        // The display message is checked second, so it wins when both are non-null.
        if(getDisplayableMessage() != null) {
            message = getDisplayableMessage();
        }

        if(getDisplayMessage() != null) {
            message = getDisplayMessage();
        }

        // The code-derived text is built on every call, even when an override message is used.
        String defaultMessage = errorMessageToStringMsg(c, getErrorMessage(), getAdditionalMessage(), getErrorParameters());

        // An empty override falls back to the default rather than to the other override: display
        // message "" with displayable message "X" returns the code-derived text, not "X".
        return TextUtils.isEmpty(message) ? defaultMessage : message;
    }

    @Override
    public boolean isInvalidSessionError() {
        return getErrorMessage() == ErrorMessage.INVALID_SESSION_ID_MSG;
    }

    @Override
    public ErrorDialogAlpha.CloseActivityAction getCloseActivityAction() {
        // The get-back flag is checked first, so it yields HARD_CLOSE even for a payment timeout;
        // a timeout alone yields SOFT_CLOSE, and every other case uses the base class rule.
        if(isGetBack()) {
            return ErrorDialogAlpha.CloseActivityAction.HARD_CLOSE;
        }
        else if(getErrorMessage() == ErrorMessage.PAY_INIT_TIMED_OUT_OR_INVALID_MSG) {
            return ErrorDialogAlpha.CloseActivityAction.SOFT_CLOSE;
        }
        else {
            return super.getCloseActivityAction();
        }
    }
}
