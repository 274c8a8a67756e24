package com.evtevex.zxing;

/**
 * The in-screen scanner's camera and decoding, following the activity's lifecycle.
 */
public interface ZxingCaptureManager {

    void decode();

    void onResume();

    void onPause();

    void onDestroy();
}
