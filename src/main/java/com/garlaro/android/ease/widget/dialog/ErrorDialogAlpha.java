package com.garlaro.android.ease.widget.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.evtevex.beta.R;

/**
 * Shows an error's title and message and, when it is closed, applies the error's close action.
 * Payment errors show the money transfer error image above the message.
 */
public class ErrorDialogAlpha {

    /** What closing an error does to its screen. */
    public enum CloseActivityAction {
        /** Finishes the screen. */
        SOFT_CLOSE,
        /** Goes back to the start screen, closing every other screen. */
        HARD_CLOSE
    }

    /**
     * @return the dialog shown, or null when the error has no description to show or it is to be
     * hidden; the close action is then applied at once. An invalid session goes back to the start
     * screen, where the API hands out a new one.
     */
    public static MaterialDialog show(final Activity activity, final ErrorResponse error, boolean hideErrorDescription) {
        final CloseActivityAction closeAction = error.isInvalidSessionError() ? CloseActivityAction.HARD_CLOSE : error.getCloseActivityAction();
        if (hideErrorDescription || !error.canGenerateDescription()) {
            close(activity, closeAction);
            return null;
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(error.generateErrorTitle(activity))
                .positiveText(R.string.error_close_button)
                .cancelable(false)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        close(activity, closeAction);
                    }
                });
        if (error == ErrorResponse.CONFIRM_PAY_FAILURE || error == ErrorResponse.CONFIRM_PAY_COMMUNICATION_ERROR) {
            View content = activity.getLayoutInflater().inflate(R.layout.payment_error_dialog, null);
            ((TextView) content.findViewById(R.id.payment_error_message)).setText(error.generateErrorMessage(activity));
            builder.customView(content, false);
        } else {
            builder.content(error.generateErrorMessage(activity));
        }
        return builder.show();
    }

    static void close(Activity activity, CloseActivityAction action) {
        if (action == CloseActivityAction.SOFT_CLOSE) {
            activity.finish();
        } else if (action == CloseActivityAction.HARD_CLOSE) {
            activity.startActivity(new Intent(activity.getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION))
                    .setPackage(activity.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            activity.finish();
        }
    }
}
