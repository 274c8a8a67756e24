package com.garlaro.android.ease.net.apiclient;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.androidpay.AndroidPayManager;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.encryption.EncryptionKeyStorage;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;
import com.garlaro.android.ease.net.APIRequest;
import com.garlaro.android.ease.net.ApiRequestExecutor;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.RequestSender;
import com.evtevex.android.apiclient.EvteVexCredentialsManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity's way to the API: sends procedures with the device's credentials, binds the
 * listeners that receive the answers by id, keeps the credentials and encryption keys that
 * answers carry and processes additional responses.
 */
public class ApiConnector {

    public static final String ANDROID_PAY_LISTENER_ID = "androidPay";
    private static final String TAG = "ApiConnector";

    private final EASEActivity mActivity;
    private final RequestSender mRequestSender;
    private final EvteVexCredentialsManager mCredentialsManager;
    private final Map<String, ResponseListener> mListeners = new HashMap<>();

    public ApiConnector(EASEActivity activity, RequestSender requestSender) {
        mActivity = activity;
        mRequestSender = requestSender;
        mCredentialsManager = activity.getCredentialsManager();
    }

    public RequestSender getRequestSender() {
        return mRequestSender;
    }

    public void bindListener(String listenerId, ResponseListener listener) {
        mListeners.put(listenerId, listener);
    }

    public ResponseListener getResponseListener(String bindedListenerId) {
        return mListeners.get(bindedListenerId);
    }

    /**
     * Sends a procedure; the answer goes to the listener bound under listenerId at that time.
     */
    public APIRequest sendProcedure(int procedureCode, String procedureName, ObjectNode data, ArrayNode additionalRequests,
                                    String listenerId) {
        ObjectNode body = JsonMapperProvider.getJsonMapper().createObjectNode();
        body.put("procedureCode", procedureCode);
        body.put("procedureName", procedureName);
        body.put("deviceId", mCredentialsManager.getDeviceId());
        String userId = mCredentialsManager.getUserId(Types.Permission.REGISTERED_USER);
        if (userId != null) {
            body.put("userId", userId);
            body.put("sessionId", mCredentialsManager.getSessionId(Types.Permission.REGISTERED_USER));
        }
        body.set("data", data != null ? data : JsonMapperProvider.getJsonMapper().createObjectNode());
        if (additionalRequests != null) {
            body.set("additionalRequests", additionalRequests);
        }
        LogAnalyticsResolver.getInstance().logRequestExecution(mActivity, procedureName, body.get("data").toString());
        APIRequest request = new APIRequest(this, procedureCode, body, listenerId);
        mRequestSender.send(request);
        return request;
    }

    /** Keeps the credentials and encryption keys an answer carries. Runs on the sender's thread. */
    public void storeResponseData(JsonNode answer) {
        JsonNode credentials = answer.get("credentials");
        if (credentials != null) {
            Types.Permission permission = Types.Permission.valueOf(credentials.path("permission").asText(Types.Permission.REGISTERED_USER.name()));
            mCredentialsManager.setCredentials(permission, credentials.path("userId").asText(null), credentials.path("sessionId").asText(null));
        }
        EncryptionKeyStorage.getInstance().putKeys(answer.get("encryptionKeys"));
    }

    /**
     * Processes one additional response, paired with the additional request that asked for it.
     * "checkAndroidPayAvailability" starts the Google Pay availability check; the screen it names
     * is shown when the API has been told the result.
     */
    public void processAdditionalResponse(String procedureName, JsonNode requestBlock, JsonNode responseBlock) {
        if ("checkAndroidPayAvailability".equals(procedureName)) {
            ShowDisplayableAction next = null;
            try {
                if (responseBlock.hasNonNull("action")) {
                    next = JsonMapperProvider.getJsonMapper().treeToValue(responseBlock.get("action"), ShowDisplayableAction.class);
                }
            } catch (IOException e) {
                Log.e(TAG, "Unreadable action of " + procedureName, e);
            }
            mActivity.showMoneyTransferLoader(true);
            AndroidPayManager.getInstance().register(mActivity);
            AndroidPayManager.getInstance().checkAndroidPayAvailability(next, responseBlock.path("closeCurrent").asBoolean());
        } else {
            Log.w(TAG, "No processing for additional response of " + procedureName);
        }
    }

    /**
     * Tells the API whether Google Pay can be used here. Without a listener of its own, the answer
     * moves the Google Pay flow on to its next screen.
     */
    public void setAndroidPayAvailability(boolean available, ResponseListener listener, int procedureCode) {
        bindListener(ANDROID_PAY_LISTENER_ID, listener != null ? listener : new ResponseListener() {
            @Override
            public void onSuccess(Request request, SuccessResponse response, int apiProcedureCode) {
                AndroidPayManager.getInstance().showNextDisplayable();
            }

            @Override
            public void onError(Request request, ErrorResponse error, int apiProcedureCode, boolean hideErrorDescription) {
                mActivity.hideLoader();
                mActivity.showError(error, hideErrorDescription);
            }
        });
        ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode().put("available", available);
        sendProcedure(procedureCode, ApiRequestExecutor.getRequestName(procedureCode), data, null, ANDROID_PAY_LISTENER_ID);
    }
}
