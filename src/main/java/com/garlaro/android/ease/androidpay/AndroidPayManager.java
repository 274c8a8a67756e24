/*
 * Drives Google Pay through the PayU GooglePayService for one registered EASEActivity, which is
 * held weakly so the manager does not keep the screen alive. register must run first because it
 * creates the service; checkAndroidPayAvailability then stores a VerificationState and reports the
 * isReadyToPay result to the API through the activity's connector. initPayment stores the init
 * action and requests a card, and tokenResponse later attaches the returned token to that action's
 * confirm-pay action and runs it. showNextDisplayable ends a flow by opening the next screen and
 * clearing the flow state and service.
 */
package com.garlaro.android.ease.androidpay;

import android.util.Log;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.androidpay.states.AndroidPayFlowState;
import com.garlaro.android.ease.androidpay.states.PaymentState;
import com.garlaro.android.ease.androidpay.states.VerificationState;
import com.garlaro.android.ease.data.fabric.action.GenericAction;
import com.garlaro.android.ease.data.fabric.action.GooglePayInitAction;
import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;
import com.garlaro.android.ease.net.ApiRequestExecutor;
import com.payu.android.front.sdk.payment_library_google_pay_module.builder.Cart;
import com.payu.android.front.sdk.payment_library_google_pay_module.listener.GooglePayVerificationListener;
import com.payu.android.front.sdk.payment_library_google_pay_module.listener.GooglePayVerificationStatus;
import com.payu.android.front.sdk.payment_library_google_pay_module.model.Currency;
import com.payu.android.front.sdk.payment_library_google_pay_module.model.GooglePayTokenResponse;
import com.payu.android.front.sdk.payment_library_google_pay_module.model.PaymentDataRequestException;
import com.payu.android.front.sdk.payment_library_google_pay_module.service.GooglePayService;
import com.evtevex.beta.R;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Passed as the listener to isReadyToPay, so verification results return through
 * onVerificationCompleted and onException.
 */
public class AndroidPayManager implements GooglePayVerificationListener {
    /**
     * Created lazily on the first getInstance call and shared by every later caller.
     */
    private static AndroidPayManager sAndroidPayManager;
    private GooglePayService mAndroidPayService;
    /**
     * Every use checks both the reference and its target for null, since the activity may be
     * collected.
     */
    private WeakReference<EASEActivity> mEASEActivity = null;
    /**
     * In this class it is set to a VerificationState by checkAndroidPayAvailability and cleared by
     * clearManager.
     */
    private AndroidPayFlowState mAndroidPayFlowState; //for keeping current state of android pay flow

    /**
     * Written by initPayment and read by tokenResponse, so tokenResponse dereferences null unless
     * initPayment ran first.
     */
    private GooglePayInitAction googlePayInitAction;

    private AndroidPayManager() {
    }

    public static AndroidPayManager getInstance() {
        if (sAndroidPayManager == null)
            sAndroidPayManager = new AndroidPayManager();
        return sAndroidPayManager;
    }

    //unregister EASE activity from manager (cleaning)
    public void unregister() {
        // Dropping the service too means a later availability check takes the not-supported path
        // until register runs again.
        mEASEActivity = null;
        mAndroidPayService = null;
    }

    public void register(final EASEActivity easeActivity) {
        if (Objects.equals("google", "google")) {
            mEASEActivity = new WeakReference<>(easeActivity);
            // Replaces any earlier service with one bound to the newly registered activity.
            mAndroidPayService = new GooglePayService(mEASEActivity.get());
        }
    }

    public void initPayment(GooglePayInitAction googlePayInitActionCall) {
        if (Objects.equals("google", "google")) {
            googlePayInitAction = googlePayInitActionCall;
            if (mEASEActivity != null && mEASEActivity.get() != null && mAndroidPayService != null) {

                String merchantName = mEASEActivity.get().getString(R.string.app_name);
                String posId = googlePayInitAction.getPosId();
                // The currency is fixed to PLN, and the cast truncates any fractional part of the
                // amount returned by getAmount.
                Cart cart = new Cart.Builder()
                        .withCurrency(Currency.PLN)
                        .withTotalPrice((int) googlePayInitAction.getAmount())
                        .build();

                try {
                    mAndroidPayService.requestGooglePayCard(cart, posId, merchantName);
                } catch (PaymentDataRequestException exception) {
                    // A failed card request is shown as CONFIRM_PAY_FAILURE, and no exception
                    // leaves this method.
                    mEASEActivity.get().showError(ErrorResponse.CONFIRM_PAY_FAILURE, false);
                }
            }
        }
    }

    /**
     * Writes the token into the confirm-pay action's field map under googlePayToken and then
     * executes that action. The token is still stored when easeActivity is null, but nothing runs.
     * The cast requires the confirm-pay action to be a GenericAction.
     */
    public void tokenResponse(EASEActivity easeActivity, GooglePayTokenResponse googlePayTokenResponse) {
        if (Objects.equals("google", "google")) {
            ((GenericAction) googlePayInitAction.getConfirmPayAction()).getDataForFields().put("googlePayToken", googlePayTokenResponse.getGooglePayToken());
            if (easeActivity != null) {
                easeActivity.executeAction(googlePayInitAction.getConfirmPayAction());
            }
        }
    }

    //is payment flow currently happening
    public boolean isPaying() {
        // True only while the stored flow state is a PaymentState; null and VerificationState both
        // give false.
        return mAndroidPayFlowState != null && mAndroidPayFlowState instanceof PaymentState;
    }

    //verify availability of Android Pay
    public void checkAndroidPayAvailability(ShowDisplayableAction easePaymentParamAction, boolean closeCurrent) {
        if (Objects.equals("google", "google")) {
            // The state is replaced before the check, so a later showNextDisplayable uses this
            // action and closeCurrent flag.
            mAndroidPayFlowState = new VerificationState(easePaymentParamAction, closeCurrent);
            if (mEASEActivity != null && mEASEActivity.get() != null && mAndroidPayService != null) {
                mAndroidPayService.isReadyToPay(this);
            } else {
                // With no live activity, onAndroidPayNotSupported can only log, because the API
                // report also needs the activity.
                onAndroidPayNotSupported();
            }
        }
    }

    public void onAndroidPaySupported() {
        if (Objects.equals("google", "google")) {
            Log.d("AndroidPayManager", "android pay supported");
            //respond to api
            if (mEASEActivity != null && mEASEActivity.get() != null) {
                // Reports availability as true to the API, passing null as the second argument.
                mEASEActivity.get().getApiConnector().setAndroidPayAvailability(true, null, ApiRequestExecutor.SET_ANDROID_PAY_AVAILABILITY);
            }
        }
    }

    public void onAndroidPayNotSupported() {
        if (Objects.equals("google", "google")) {
            Log.d("AndroidPayManager", "android pay not supported");
            //respond to api
            if (mEASEActivity != null && mEASEActivity.get() != null) {
                mEASEActivity.get().getApiConnector().setAndroidPayAvailability(false, null, ApiRequestExecutor.SET_ANDROID_PAY_AVAILABILITY);
            }
        }
    }

    public void onAndroidPayVerificationError(int errorCode) {
        if (Objects.equals("google", "google")) {
            Log.d("AndroidPayManager", "android pay verification error");
            //respond to api
            if (mEASEActivity != null && mEASEActivity.get() != null) {
                // A verification error is reported the same way as no support, and errorCode is
                // not part of the report.
                mEASEActivity.get().getApiConnector().setAndroidPayAvailability(false, null, ApiRequestExecutor.SET_ANDROID_PAY_AVAILABILITY);
            }
        }
    }

    public void showNextDisplayable() {
        if (Objects.equals("google", "google")) {
            //show next activity (handled by Action)
            if (mEASEActivity != null && mEASEActivity.get() != null) {
                // When the flow asked to close the current screen, that screen is scheduled to
                // exit before the loader is hidden and the next screen opens.
                if (mAndroidPayFlowState != null && mAndroidPayFlowState.isCloseCurrent()) {
                    mEASEActivity.get().scheduleToExit();
                }
                mEASEActivity.get().hideLoader();
                mEASEActivity.get().processNextAndroidPayPaymentScreen(getNextShowDisplayableAction());
            }
            // Runs even when the activity is gone, so the flow state and service are dropped in
            // either case.
            clearManager();
        }
    }

    //get next ShowDisplayableAction
    private ShowDisplayableAction getNextShowDisplayableAction() {
        if (Objects.equals("google", "google")) {
            // Returns null when no flow is in progress.
            if (mAndroidPayFlowState != null)
                return mAndroidPayFlowState.getNextShowDisplayableAction();
        }
        return null;
    }

    //clear Manager state
    private void clearManager() {
        if (Objects.equals("google", "google")) {
            mAndroidPayFlowState = null;
            mAndroidPayService = null;
        }
    }

    public GooglePayService getAndroidPayService() {
        if (Objects.equals("google", "google")) {
            return mAndroidPayService;
        }
        return null;
    }

    public String getAccessToken() {
        if (Objects.equals("google", "google")) {
            // Yields an empty string unless the current flow state is a PaymentState.
            return mAndroidPayFlowState != null && mAndroidPayFlowState instanceof PaymentState ? ((PaymentState) mAndroidPayFlowState).getAccessToken() : "";
        }
        return "";
    }

    @Override
    public void onVerificationCompleted(GooglePayVerificationStatus status) {
        if (Objects.equals("google", "google")) {
            // Any status other than SUCCESS counts as not supported.
            if (status == GooglePayVerificationStatus.SUCCESS) {
                onAndroidPaySupported();
            } else {
                onAndroidPayNotSupported();
            }
        }
    }

    @Override
    public void onException(Exception e) {
        // An exception during the readiness check is printed and then reported as no support.
        e.printStackTrace();
        onAndroidPayNotSupported();
    }
}
