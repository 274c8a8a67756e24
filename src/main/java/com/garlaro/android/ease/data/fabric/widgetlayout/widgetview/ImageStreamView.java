package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garlaro.android.ease.data.fabric.ImageStreamItem;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;

/**
 * A carousel of image tiles; the model of ImageStreamWidget. Its value is the centred position.
 */
public class ImageStreamView extends WidgetLayout {

    @JsonProperty("items")
    private ImageStreamItem[] mItems;

    @JsonProperty("scale")
    private float mScale = 1f;

    public ImageStreamItem[] getItems() {
        return mItems;
    }

    public float getScale() {
        return mScale;
    }
}
