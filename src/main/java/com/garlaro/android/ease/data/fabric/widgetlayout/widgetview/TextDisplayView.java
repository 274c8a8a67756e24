package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;

/**
 * A text; the model of TextDisplay. Gravity is "start", "center" or "end".
 */
public class TextDisplayView extends WidgetLayout {

    @JsonProperty("text")
    private String mText;

    @JsonProperty("gravity")
    private String mGravity;

    /** Read from this widget's own "textSize", "textColor" and "bold". */
    @JsonUnwrapped
    private TextDecoration mDecoration = new TextDecoration();

    public String getText() {
        return mText;
    }

    public String getGravity() {
        return mGravity;
    }

    public TextDecoration getDecoration() {
        return mDecoration;
    }
}
