package com.payu.android.front.sdk.payment_library_google_pay_module.model;

/**
 * Stand-in of the PayU Google Pay module (com.payu.android.front.sdk, not served by any registry).
 * The payment token that Google Pay hands back for a cart.
 */
public class GooglePayTokenResponse {

    private final String mGooglePayToken;

    public GooglePayTokenResponse(String googlePayToken) {
        mGooglePayToken = googlePayToken;
    }

    public String getGooglePayToken() {
        return mGooglePayToken;
    }
}
