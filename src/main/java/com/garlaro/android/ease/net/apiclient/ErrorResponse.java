package com.garlaro.android.ease.net.apiclient;

import android.content.Context;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.net.APIRequest;
import com.garlaro.android.ease.net.ImageRequest;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.RequestSender;
import com.garlaro.android.ease.widget.dialog.ErrorDialogAlpha;
import com.evtevex.beta.R;

/**
 * Stores description of error that happen in underlying {@link Request} processing service.
 * For example to indicate communication failure ({@link #COMMUNICATION_ERROR}) or invalid session ({@link #CREDENTIALS_ERROR}).
 * Provides {@link #generateErrorMessage(Context)} method that can be used to get formatted (and localized) error description.
 */
public abstract class ErrorResponse {

	/**
	 * Each constant is one shared instance, so state set on it, such as the close action, stays
	 * visible to every later user of that constant until it is set again. This one and the next
	 * read the context without a null check, so their context must not be null.
	 */
	public static final ErrorResponse CONFIRM_PAY_FAILURE = new ErrorResponse() {

		@Override
		public String generateErrorTitle(final Context context) {
			return context.getString(R.string.error_title_payment_failure);
		}

		@Override
		public String generateErrorMessage(final Context context) {
			return context.getString(R.string.error_message_payment_failure);
		}

		@Override
		public boolean canGenerateDescription() {
			return true;
		}

		@Override
		public boolean isInvalidSessionError() {
			return false;
		}

		@Override
		public void showAlternativeErrorMessage(final boolean indicator) {
		}
	};

	public static final ErrorResponse CONFIRM_PAY_COMMUNICATION_ERROR = new ErrorResponse() {

		@Override
		public String generateErrorTitle(final Context context) {
			return context.getString(R.string.error_title_payment_communication);
		}

		@Override
		public String generateErrorMessage(final Context context) {
			return context.getString(R.string.error_message_payment_communication);
		}

		@Override
		public boolean canGenerateDescription() {
			return true;
		}

		@Override
		public boolean isInvalidSessionError() {
			return false;
		}

		@Override
		public void showAlternativeErrorMessage(final boolean indicator) {
		}
	};

	/**
	 * With a null context, both the title and the message come back as null instead of throwing,
	 * so callers must cope with null texts.
	 */
	public static final ErrorResponse SERVER_ERROR = new ErrorResponse() {

		@Override
		public String generateErrorTitle(final Context context) {

			if (null != context) {
				return context.getResources().getString(R.string.error_default_title);
			}

			return null;
		}

		@Override
		public String generateErrorMessage(final Context context) {

			if (null != context) {
				return context.getResources().getString(R.string.error_system_msg);
			}

			return null;
		}

		@Override
		public ErrorDialogAlpha.CloseActivityAction getCloseActivityAction() {
			return super.getCloseActivityAction();
		}

		@Override
		public boolean canGenerateDescription() {
			return true;
		}

		@Override
		public boolean isInvalidSessionError() {
			return false;
		}

		@Override
		public void showAlternativeErrorMessage(final boolean indicator) {
		}
	};

	public static final ErrorResponse COMMUNICATION_ERROR = new ErrorResponse() {

		@Override
		public String generateErrorTitle(final Context context) {

			if (null != context) {
				return context.getResources().getString(R.string.error_default_title);
			}

			return null;
		}

		@Override
		public String generateErrorMessage(final Context context) {

			if (null != context) {
				return context.getResources().getString(R.string.error_communication_msg);
			}

			return null;
		}

		@Override
		public ErrorDialogAlpha.CloseActivityAction getCloseActivityAction() {
			return super.getCloseActivityAction();
		}

		@Override
		public boolean canGenerateDescription() {
			return true;
		}

		@Override
		public boolean isInvalidSessionError() {
			return false;
		}

		@Override
		public void showAlternativeErrorMessage(final boolean indicator) {
		}
	};

	public static final ErrorResponse GEO_LOCATION_ERROR = new ErrorResponse() {

		@Override
		public String generateErrorTitle(final Context context) {

			if (null != context) {
				return context.getResources().getString(R.string.error_default_title);
			}

			return null;
		}

		@Override
		public String generateErrorMessage(final Context context) {

			if (null != context) {
				return context.getResources().getString(R.string.error_geo_location_msg);
			}

			return null;
		}

		@Override
		public boolean canGenerateDescription() {
			return true;
		}

		@Override
		public boolean isInvalidSessionError() {
			return false;
		}

		@Override
		public void showAlternativeErrorMessage(final boolean indicator) {
		}
	};

	/**
	 * The alternative-message flag lives on this shared instance, not per request. After
	 * showAlternativeErrorMessage(true), every later timeout shows the alternative text until the
	 * flag is set back to false.
	 */
	public static final ErrorResponse COMMUNICATION_TIMEOUT_ERROR = new ErrorResponse() {

		/** If alternative error message should be generated */
		private boolean mShowAlternativeErrorMessage;

		@Override
		public String generateErrorTitle(final Context context) {

			if (null != context) {
				return context.getResources().getString(R.string.error_warning_title);
			}

			return null;
		}

		@Override
		public String generateErrorMessage(final Context context) {

			if (null != context) {
				// Only the message depends on the flag; the title is always the warning title.
				if (mShowAlternativeErrorMessage) {
					return context.getResources().getString(R.string.error_communication_timeout_alternative_msg);
				}
				return context.getResources().getString(R.string.error_communication_msg);
			}

			return null;
		}

		@Override
		public ErrorDialogAlpha.CloseActivityAction getCloseActivityAction() {
			return super.getCloseActivityAction();
		}

		@Override
		public void showAlternativeErrorMessage(final boolean indicator) {
			mShowAlternativeErrorMessage = indicator;
		}

		@Override
		public boolean canGenerateDescription() {
			return true;
		}

		@Override
		public boolean isInvalidSessionError() {
			return false;
		}
	};

	public static final ErrorResponse SYSTEM_ERRROR = new ErrorResponse() {

		@Override
		public String generateErrorTitle(final Context context) {

			if (null != context) {
				return context.getResources().getString(R.string.error_default_title);
			}

			return null;
		}

		@Override
		public String generateErrorMessage(final Context context) {

			if (null != context) {
				return context.getResources().getString(R.string.error_system_msg);
			}

			return null;
		}

		@Override
		public ErrorDialogAlpha.CloseActivityAction getCloseActivityAction() {
			return super.getCloseActivityAction();
		}

		@Override
		public boolean canGenerateDescription() {
			return true;
		}

		@Override
		public boolean isInvalidSessionError() {
			return false;
		}

		@Override
		public void showAlternativeErrorMessage(final boolean indicator) {
		}
	};

	public static final ErrorResponse CREDENTIALS_ERROR = new ErrorResponse() {

		@Override
		public String generateErrorTitle(final Context context) {

			if (null != context) {
				return context.getResources().getString(R.string.error_default_title);
			}

			return null;
		}

		@Override
		public String generateErrorMessage(final Context context) {

			if (null != context) {
				return context.getResources().getString(R.string.error_invalid_session_msg);
			}

			return null;
		}

		@Override
		public ErrorDialogAlpha.CloseActivityAction getCloseActivityAction() {
			return super.getCloseActivityAction();
		}

		@Override
		public boolean canGenerateDescription() {
			return true;
		}

		@Override
		public boolean isInvalidSessionError() {
			return true;
		}

		@Override
		public void showAlternativeErrorMessage(final boolean indicator) {
		}
	};

	/** A task that posts the error response of a request */
	public static class ErrorResponseRunnable implements Runnable {

		private final Request mRequest;

		private final ErrorResponse mResponse;

		private final boolean mHideErrorDescription;

		private final RequestSender mRequestSender;

		public ErrorResponseRunnable(final RequestSender requestSender, final Request request, final ErrorResponse error,
		        final boolean hideErrorDescription) {

			mRequest = request;
			mResponse = error;
			mHideErrorDescription = hideErrorDescription;
			mRequestSender = requestSender;
		}

		@Override
		public void run() {

			// check if the request is allowed to post error
			if (mRequest.shouldPostError()) {
				// Marked finished before the cancellation check, so a cancelled request still ends
				// finished but posts nothing. When shouldPostError is false, nothing at all
				// happens, not even finish.
				mRequest.finish(); // set finished flag
				if (!mRequest.isCancelled()) {

					ResponseListener responseListener = null;

					// Stays -1 for requests that are not an APIRequest, and listeners receive it
					// as is.
					int apiProcedureCode = -1;

					// get response listener to be notified about response
					if (mRequest instanceof ImageRequest) {
						// A listener carried by an ImageRequest wins. The connector lookup below
						// runs only when no listener was found here.
						responseListener = ((ImageRequest) mRequest).getResponseListener();
					}

					if (mRequest instanceof APIRequest) {
						apiProcedureCode = ((APIRequest) mRequest).getApiProcedureCode();
						if (responseListener == null) {
							final ApiConnector apiConnector = ((APIRequest) mRequest).getApiConnector();
							responseListener =
							        apiConnector.getResponseListener(((APIRequest) mRequest).getBindedListenerId());
						}
					}

					if (responseListener != null) {

						// Only displayable listeners whose context is an EASEActivity are checked
						// for background state. Every other resolved listener gets onError at
						// once.
						if (responseListener instanceof DisplayableReader.GetDisplayableResponseListener && (((DisplayableReader.GetDisplayableResponseListener)responseListener).getContextProvider().getContext() instanceof EASEActivity)) {

							if (((EASEActivity)((DisplayableReader.GetDisplayableResponseListener)responseListener).getContextProvider().getContext()).isWorkingInBackground()) {
								// activity that ordered this processing is in background, postpone this error
								RequestSender.PostponedResponseDescriptor descriptor = new RequestSender.PostponedResponseDescriptor();
								descriptor.request = mRequest;
								descriptor.errorResponse = mResponse;
								// The hide flag travels with the postponed error, so it is later
								// presented with the same choice.
								descriptor.hideErrorDescription = mHideErrorDescription;
								mRequestSender.postponeResponse(descriptor);
							} else {

								// process and post error
								responseListener.onError(mRequest, mResponse, apiProcedureCode, mHideErrorDescription);
							}

						} else {
							// process and post error
							responseListener.onError(mRequest, mResponse, apiProcedureCode, mHideErrorDescription);
						}
					} else {

						// postpone error for future use
						RequestSender.PostponedResponseDescriptor descriptor = new RequestSender.PostponedResponseDescriptor();
						descriptor.request = mRequest;
						descriptor.errorResponse = mResponse;
						descriptor.hideErrorDescription = mHideErrorDescription;
						mRequestSender.postponeResponse(descriptor);
					}
				}
			}
		}
	}

	/** Action to execute on closing activity that is related with this error */
	private ErrorDialogAlpha.CloseActivityAction mCloseActivityAction;

	/**
	 * Sets if alternative error message should be generated.
	 * 
	 * @param indicator if alternative message should be shown
	 */
	public abstract void showAlternativeErrorMessage(boolean indicator);

	/**
	 * Sets action that should be done on closing activity that is related to this error.
	 * 
	 * @param action action that should be done
	 */
	public void setCloseActivityAction(ErrorDialogAlpha.CloseActivityAction action) {

		// Set on a shared constant, this action stays in place for all later uses of that
		// constant.
		mCloseActivityAction = action;
	}

	/**
	 * Returns action that should be done on closing activity that is related to this error.
	 * 
	 * @return action set
	 */
	public ErrorDialogAlpha.CloseActivityAction getCloseActivityAction() {

		return mCloseActivityAction;
	}

	/**
	 * Checks whether error description can be generated.
	 */
	public abstract boolean canGenerateDescription();

	/**
	 * Generates title of error description that can be and then will be presented to the user
	 * 
	 * @param context used to access localized error texts
	 * @return title to show
	 */
	public abstract String generateErrorTitle(Context context);

	/**
	 * Generates error description that can be and then will be presented to the user
	 * 
	 * @param context used to access localized error texts
	 * @return error message to show
	 */
	public abstract String generateErrorMessage(Context context);

	/**
	 * @return true if this error was generated because authorization wasn't valid
	 */
	public abstract boolean isInvalidSessionError();


}
