package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;

/**
 * A group of widgets laid out in a row or a column.
 */
public class ContainerView extends WidgetLayout {

    @JsonProperty("orientation")
    private String mOrientation;

    @JsonProperty("children")
    private WidgetLayout[] mChildren;

    public boolean isHorizontal() {
        return "horizontal".equals(mOrientation);
    }

    public WidgetLayout[] getChildren() {
        return mChildren;
    }
}
