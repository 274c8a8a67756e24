/*
 * A payment step of the Google Pay flow, holding the payment's access token beside the next screen
 * and the close flag kept by the base state.
 */
package com.garlaro.android.ease.androidpay.states;

import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;

/**
 * Paying, with the access token of the payment.
 */
public class PaymentState extends AndroidPayFlowState {

    private final String mAccessToken;

    public PaymentState(ShowDisplayableAction nextShowDisplayableAction, boolean closeCurrent, String accessToken) {
        super(nextShowDisplayableAction, closeCurrent);
        mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
