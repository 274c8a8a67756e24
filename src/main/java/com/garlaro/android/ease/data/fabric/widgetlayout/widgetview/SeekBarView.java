/*
 * Jackson model of a seek bar: an indicator shape, an ordered array of choices, and two maps from
 * choice value to the Action for when that choice is or is not selected. Absent properties leave
 * the array and maps null; only the indicator has a default.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;

import java.util.Map;

/**
 * A choice among points on a bar; the model of SeekBarWidget. The action maps are keyed by choice
 * value.
 */
public class SeekBarView extends WidgetLayout {

    /**
     * ROUNDED when the JSON omits it.
     */
    @JsonProperty("indicatorType")
    private Types.SeekBarIndicatorType mIndicatorType = Types.SeekBarIndicatorType.ROUNDED;

    @JsonProperty("choices")
    private ChoiceData[] mChoices;

    @JsonProperty("showLimitsOnly")
    private boolean mShowLimitsOnly;

    /**
     * Keys are compared with ChoiceData values, so a key must match a choice's value exactly to
     * belong to it.
     */
    @JsonProperty("onSelectedActions")
    private Map<String, Action> mOnSelectedActions;

    @JsonProperty("onNotSelectedActions")
    private Map<String, Action> mOnNotSelectedActions;

    public Types.SeekBarIndicatorType getIndicatorType() {
        return mIndicatorType;
    }

    public ChoiceData[] getChoices() {
        return mChoices;
    }

    public boolean isShowLimitsOnly() {
        return mShowLimitsOnly;
    }

    public Map<String, Action> getOnSelectedActions() {
        return mOnSelectedActions;
    }

    public Map<String, Action> getOnNotSelectedActions() {
        return mOnNotSelectedActions;
    }
}
