package com.payu.android.front.sdk.payment_library_google_pay_module.model;

/**
 * Stand-in of the PayU Google Pay module (com.payu.android.front.sdk, not served by any registry).
 * Thrown when a payment cannot be requested.
 */
public class PaymentDataRequestException extends Exception {

    public PaymentDataRequestException(String message) {
        super(message);
    }
}
