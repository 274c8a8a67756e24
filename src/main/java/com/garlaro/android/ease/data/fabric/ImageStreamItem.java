package com.garlaro.android.ease.data.fabric;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garlaro.android.ease.data.fabric.action.Action;

/**
 * One tile of an image stream: the image to fetch, its label and the actions it runs.
 */
public class ImageStreamItem {

    @JsonProperty("imageId")
    private String mImageId;

    @JsonProperty("label")
    private String mLabel;

    @JsonProperty("onClick")
    private Action mOnClick;

    @JsonProperty("onItemCenteredAction")
    private Action mOnItemCenteredAction;

    public String getImageId() {
        return mImageId;
    }

    public String getLabel() {
        return mLabel;
    }

    public Action getOnClick() {
        return mOnClick;
    }

    public Action getOnItemCenteredAction() {
        return mOnItemCenteredAction;
    }
}
