package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Starts a Google Pay payment of amount (in grosze) at the point of sale posId; the payment is
 * confirmed by running confirmPayAction with the token.
 */
public class GooglePayInitAction extends Action {

    @JsonProperty("posId")
    private String mPosId;

    @JsonProperty("amount")
    private long mAmount;

    @JsonProperty("confirmPayAction")
    private Action mConfirmPayAction;

    public String getPosId() {
        return mPosId;
    }

    public long getAmount() {
        return mAmount;
    }

    public Action getConfirmPayAction() {
        return mConfirmPayAction;
    }
}
