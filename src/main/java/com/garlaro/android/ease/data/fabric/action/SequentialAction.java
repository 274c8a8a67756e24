package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Runs its actions one after another, in array order.
 */
public class SequentialAction extends Action {

    @JsonProperty("actions")
    private Action[] mActions;

    public Action[] getActions() {
        return mActions;
    }

    public SequentialAction setActions(Action[] actions) {
        mActions = actions;
        return this;
    }
}
