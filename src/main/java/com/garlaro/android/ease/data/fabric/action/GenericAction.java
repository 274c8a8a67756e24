package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Map;

/**
 * Calls an API procedure with the given data; the answer may carry the next action to run.
 * Additional requests, when given, travel in the same call.
 */
public class GenericAction extends Action {

    @JsonProperty("procedureName")
    private String mProcedureName;

    @JsonProperty("dataForFields")
    private Map<String, String> mDataForFields;

    @JsonProperty("additionalRequests")
    private ArrayNode mAdditionalRequests;

    public String getProcedureName() {
        return mProcedureName;
    }

    public Map<String, String> getDataForFields() {
        return mDataForFields;
    }

    public void setDataForFields(Map<String, String> dataForFields) {
        mDataForFields = dataForFields;
    }

    public ArrayNode getAdditionalRequests() {
        return mAdditionalRequests;
    }
}
