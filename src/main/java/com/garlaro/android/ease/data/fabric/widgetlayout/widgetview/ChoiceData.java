package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One choice of a seek bar: the value sent and the label shown.
 */
public class ChoiceData {

    @JsonProperty("value")
    private String mValue;

    @JsonProperty("label")
    private String mLabel;

    public String getValue() {
        return mValue;
    }

    public String getLabel() {
        return mLabel;
    }
}
