package com.payu.android.front.sdk.payment_library_google_pay_module.listener;

/**
 * Stand-in of the PayU Google Pay module (com.payu.android.front.sdk, not served by any registry).
 * Receives the answer of GooglePayService.isReadyToPay.
 */
public interface GooglePayVerificationListener {

    void onVerificationCompleted(GooglePayVerificationStatus status);

    void onException(Exception e);
}
