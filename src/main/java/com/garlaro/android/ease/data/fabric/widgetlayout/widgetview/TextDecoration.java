package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How a text is shown: size in sp (0 keeps the default), colour "#RRGGBB" and weight.
 */
public class TextDecoration {

    @JsonProperty("textSize")
    private float mTextSize;

    @JsonProperty("textColor")
    private String mTextColor;

    @JsonProperty("bold")
    private boolean mBold;

    public float getTextSize() {
        return mTextSize;
    }

    public String getTextColor() {
        return mTextColor;
    }

    public boolean isBold() {
        return mBold;
    }
}
