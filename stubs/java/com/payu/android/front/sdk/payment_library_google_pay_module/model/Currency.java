package com.payu.android.front.sdk.payment_library_google_pay_module.model;

/**
 * Stand-in of the PayU Google Pay module (com.payu.android.front.sdk, not served by any registry).
 */
public enum Currency {
    PLN
}
