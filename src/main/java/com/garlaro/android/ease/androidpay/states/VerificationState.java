/*
 * The verification step of the Google Pay flow; it adds nothing to the next screen and close flag
 * of its base state.
 */
package com.garlaro.android.ease.androidpay.states;

import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;

/**
 * Checking whether Google Pay can be used.
 */
public class VerificationState extends AndroidPayFlowState {

    public VerificationState(ShowDisplayableAction nextShowDisplayableAction, boolean closeCurrent) {
        super(nextShowDisplayableAction, closeCurrent);
    }
}
