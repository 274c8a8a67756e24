package com.evtevex.zxing;

import android.content.Intent;

import com.evtevex.android.activities.BaseActivity;

/**
 * Turns the external scanner's result into a screen: handleResult first, then, when it returned
 * true, execute.
 */
public interface ZxingResultHandler {

    /** @return whether the activity result is the scanner's */
    boolean handleResult(int requestCode, int resultCode, Intent data);

    void execute(BaseActivity activity);
}
