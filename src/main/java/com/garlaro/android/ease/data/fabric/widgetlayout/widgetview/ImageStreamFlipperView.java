package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garlaro.android.ease.data.fabric.ImageStreamItem;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;

/**
 * Images shown one at a time, flipping every itemsDurationSec; the model of
 * ImageStreamFlipperWidget. A pixel size of 0 fills the measured size.
 */
public class ImageStreamFlipperView extends WidgetLayout {

    @JsonProperty("items")
    private ImageStreamItem[] mItems;

    @JsonProperty("itemsDurationSec")
    private int mItemsDurationSec;

    @JsonProperty("pixelWidth")
    private int mPixelWidth;

    @JsonProperty("pixelHeight")
    private int mPixelHeight;

    public ImageStreamItem[] getItems() {
        return mItems;
    }

    public int getItemsDurationSec() {
        return mItemsDurationSec;
    }

    public int getPixelWidth() {
        return mPixelWidth;
    }

    public int getPixelHeight() {
        return mPixelHeight;
    }
}
