package com.garlaro.android.ease.net.apiclient;

import com.garlaro.android.ease.net.Request;

/**
 * Receives the outcome of a request on the main thread. apiProcedureCode is -1 for requests that
 * are not API procedures.
 */
public interface ResponseListener {

    void onSuccess(Request request, SuccessResponse response, int apiProcedureCode);

    void onError(Request request, ErrorResponse error, int apiProcedureCode, boolean hideErrorDescription);
}
