package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;

/**
 * A time of day field ("HH:mm"); the model of TimeWidgetAlpha and TimeWidgetBeta, chosen by the
 * screen's UI generation.
 */
public class TimeView extends WidgetLayout {

    @JsonProperty("label")
    private String mLabel;

    @JsonProperty("labelDecoration")
    private TextDecoration mLabelDecoration;

    @JsonProperty("itemDecoration")
    private TextDecoration mItemDecoration;

    public String getLabel() {
        return mLabel;
    }

    public TextDecoration getLabelDecoration() {
        return mLabelDecoration;
    }

    public TextDecoration getItemDecoration() {
        return mItemDecoration;
    }
}
