package com.garlaro.android.ease.data.fabric;

/**
 * Enumerations shared by the screen descriptions and the widgets.
 */
public class Types {

    /** Look of a screen's widgets: ALPHA is the older look, BETA the newer one. */
    public enum UIGeneration {
        ALPHA,
        BETA
    }

    /** Shape of the seek bar's indicator. */
    public enum SeekBarIndicatorType {
        ROUNDED,
        RECTANGLE_ADJUST
    }

    /** Level of access that credentials handed out by the API belong to. */
    public enum Permission {
        REGISTERED_USER
    }
}
