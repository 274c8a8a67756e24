package com.garlaro.android.ease.activities;

import com.garlaro.android.ease.data.fabric.action.Action;

/**
 * What widgets may ask of the screen that shows them.
 */
public interface IDisplayableActivityAdapter {

    /** Runs the action once the screen's views are built (at once when they already are). */
    void scheduleActionAfterBuild(Action action);
}
