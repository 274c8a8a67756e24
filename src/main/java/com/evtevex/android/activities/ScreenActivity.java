package com.evtevex.android.activities;

import android.net.Uri;
import android.os.Bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.data.JsonMapperProvider;

/**
 * Shows one screen. Its data URI (DATA_PARSE_SHOW_URI + id + "&cmsg_key=value"...) names the
 * screen and the cMessage values, which also become the screen's local variables. Without a data
 * URI the start screen is shown.
 */
public class ScreenActivity extends BaseActivity {

    public static final String START_DISPLAYABLE_ID = "start";
    private static final String CMESSAGE_PARAMETER_PREFIX = "cmsg_";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String displayableId = START_DISPLAYABLE_ID;
        ObjectNode cMessage = JsonMapperProvider.getJsonMapper().createObjectNode();
        Uri data = getIntent().getData();
        if (data != null && data.isHierarchical()) {
            if (data.getQueryParameter("id") != null) {
                displayableId = data.getQueryParameter("id");
            }
            for (String name : data.getQueryParameterNames()) {
                if (name.startsWith(CMESSAGE_PARAMETER_PREFIX)) {
                    String value = data.getQueryParameter(name);
                    cMessage.put(name.substring(CMESSAGE_PARAMETER_PREFIX.length()), value);
                    getLocalVariables().put(name.substring(CMESSAGE_PARAMETER_PREFIX.length()), value);
                }
            }
        }
        loadDisplayable(displayableId, cMessage);
    }
}
