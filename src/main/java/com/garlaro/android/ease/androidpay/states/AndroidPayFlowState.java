package com.garlaro.android.ease.androidpay.states;

import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;

/**
 * A step of the Google Pay flow: the screen to show when it ends, and whether the current screen
 * closes then.
 */
public abstract class AndroidPayFlowState {

    private final ShowDisplayableAction mNextShowDisplayableAction;
    private final boolean mCloseCurrent;

    protected AndroidPayFlowState(ShowDisplayableAction nextShowDisplayableAction, boolean closeCurrent) {
        mNextShowDisplayableAction = nextShowDisplayableAction;
        mCloseCurrent = closeCurrent;
    }

    public ShowDisplayableAction getNextShowDisplayableAction() {
        return mNextShowDisplayableAction;
    }

    public boolean isCloseCurrent() {
        return mCloseCurrent;
    }
}
