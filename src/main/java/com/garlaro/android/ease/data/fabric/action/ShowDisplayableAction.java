package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Opens the screen with the given id. The cMessage sent with it is built from the prefixes (keys)
 * and the data entries at the same index (where each value comes from).
 */
public class ShowDisplayableAction extends Action {

    @JsonProperty("displayableId")
    private String mDisplayableId;

    @JsonProperty("cMsgPrefixes")
    private String[] mCMsgPrefixes;

    @JsonProperty("cMsgData")
    private String[] mCMsgData;

    @JsonProperty("productCode")
    private String mProductCode;

    @JsonProperty("closeCurrent")
    private boolean mCloseCurrent;

    public String getDisplayableId() {
        return mDisplayableId;
    }

    public String[] getcMsgPrefixes() {
        return mCMsgPrefixes;
    }

    public void setcMsgPrefixes(String[] cMsgPrefixes) {
        mCMsgPrefixes = cMsgPrefixes;
    }

    public String[] getcMsgData() {
        return mCMsgData;
    }

    public void setcMsgData(String[] cMsgData) {
        mCMsgData = cMsgData;
    }

    public String getProductCode() {
        return mProductCode;
    }

    public boolean isCloseCurrent() {
        return mCloseCurrent;
    }
}
