package com.garlaro.android.ease.net;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;

import java.io.IOException;

/**
 * A call of an API procedure: its JSON body goes to the procedure endpoint and the answer goes to
 * the listener bound under getBindedListenerId in the connector.
 */
public class APIRequest extends Request {

    private final ApiConnector mApiConnector;
    private final int mApiProcedureCode;
    private final JsonNode mJsonBody;
    private final String mBindedListenerId;

    public APIRequest(ApiConnector apiConnector, int apiProcedureCode, JsonNode jsonBody, String bindedListenerId) {
        mApiConnector = apiConnector;
        mApiProcedureCode = apiProcedureCode;
        mJsonBody = jsonBody;
        mBindedListenerId = bindedListenerId;
    }

    public int getApiProcedureCode() {
        return mApiProcedureCode;
    }

    public ApiConnector getApiConnector() {
        return mApiConnector;
    }

    public String getBindedListenerId() {
        return mBindedListenerId;
    }

    public JsonNode getJsonBody() {
        return mJsonBody;
    }

    @Override
    protected String getPath() {
        return "/procedure";
    }

    @Override
    protected byte[] getBody() throws IOException {
        return JsonMapperProvider.getJsonMapper().writeValueAsBytes(mJsonBody);
    }

    @Override
    protected SuccessResponse parseResponse(byte[] body) throws IOException {
        JsonNode node = JsonMapperProvider.getJsonMapper().readTree(body);
        // Credentials and keys the answer carries are kept before any listener sees it.
        mApiConnector.storeResponseData(node);
        return new SuccessResponse(node, node.path("result"));
    }
}
