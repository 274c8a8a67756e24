package com.payu.android.front.sdk.payment_library_google_pay_module.service;

import android.app.Activity;
import android.content.Intent;

import com.payu.android.front.sdk.payment_library_google_pay_module.builder.Cart;
import com.payu.android.front.sdk.payment_library_google_pay_module.listener.GooglePayVerificationListener;
import com.payu.android.front.sdk.payment_library_google_pay_module.listener.GooglePayVerificationStatus;
import com.payu.android.front.sdk.payment_library_google_pay_module.model.GooglePayTokenResponse;
import com.payu.android.front.sdk.payment_library_google_pay_module.model.PaymentDataRequestException;

/**
 * Stand-in of the PayU Google Pay module (com.payu.android.front.sdk, not served by any registry).
 * It answers unpaid: Google Pay is reported not available and no payment can be requested, so no
 * token is ever produced. Only a test in this package may switch {@link #sWallet} to a paid
 * wallet; then requestGooglePayCard starts {@link #ACTION_PAY} for result with
 * {@link #REQUEST_CODE} and the result Intent's {@link #EXTRA_GOOGLE_PAY_TOKEN} is the token.
 */
public class GooglePayService {

    public static final int REQUEST_CODE = 4301;
    public static final String ACTION_PAY = "com.payu.android.front.sdk.payment_library_google_pay_module.PAY";
    public static final String EXTRA_CURRENCY = "currency";
    public static final String EXTRA_TOTAL_PRICE = "totalPrice";
    public static final String EXTRA_POS_ID = "posId";
    public static final String EXTRA_MERCHANT_NAME = "merchantName";
    public static final String EXTRA_GOOGLE_PAY_TOKEN = "googlePayToken";

    /** Whether a payment can be made. */
    interface Wallet {
        boolean isReadyToPay();
    }

    /** The unpaid wallet; only tests assign another. */
    static Wallet sWallet = new Wallet() {
        @Override
        public boolean isReadyToPay() {
            return false;
        }
    };

    private final Activity mActivity;

    public GooglePayService(Activity activity) {
        mActivity = activity;
    }

    public void isReadyToPay(GooglePayVerificationListener listener) {
        listener.onVerificationCompleted(sWallet.isReadyToPay() ? GooglePayVerificationStatus.SUCCESS : GooglePayVerificationStatus.ERROR_API_NOT_AVAILABLE);
    }

    public void requestGooglePayCard(Cart cart, String posId, String merchantName) throws PaymentDataRequestException {
        if (!sWallet.isReadyToPay())
            throw new PaymentDataRequestException("Google Pay is not available");
        Intent intent = new Intent(ACTION_PAY)
                .putExtra(EXTRA_CURRENCY, String.valueOf(cart.getCurrency()))
                .putExtra(EXTRA_TOTAL_PRICE, cart.getTotalPrice())
                .putExtra(EXTRA_POS_ID, posId)
                .putExtra(EXTRA_MERCHANT_NAME, merchantName);
        mActivity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Turns an activity result into the token response, or null when the result is not a
     * successful payment of this service; the unpaid wallet never gives a token.
     */
    public static GooglePayTokenResponse handleGooglePayResult(int requestCode, int resultCode, Intent data) {
        if (!sWallet.isReadyToPay() || requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null)
            return null;
        String token = data.getStringExtra(EXTRA_GOOGLE_PAY_TOKEN);
        return token == null ? null : new GooglePayTokenResponse(token);
    }
}
