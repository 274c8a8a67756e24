package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;

/**
 * A text; the model of TextDisplay. Gravity is "start", "center" or "end"; a text size of 0 keeps
 * the default.
 */
public class TextDisplayView extends WidgetLayout {

    @JsonProperty("text")
    private String mText;

    @JsonProperty("gravity")
    private String mGravity;

    @JsonProperty("textSize")
    private float mTextSize;

    @JsonProperty("textColor")
    private String mTextColor;

    public String getText() {
        return mText;
    }

    public String getGravity() {
        return mGravity;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public String getTextColor() {
        return mTextColor;
    }
}
