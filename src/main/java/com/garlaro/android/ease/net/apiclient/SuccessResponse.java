package com.garlaro.android.ease.net.apiclient;

import android.content.Context;
import android.graphics.Bitmap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.net.APIRequest;
import com.garlaro.android.ease.net.ImageRequest;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.RequestSender;

/**
 * Stores server response in {@link JsonNode} object format that can be processed with Jackson.
 */
public class SuccessResponse {

	/** HTTP response body */
	private JsonNode mResponseBody;

	/** HTTP response body in preparsed format */
	private Object mPreparsedNode;

	/** Bitmap from response */
	private Bitmap mResponseBitmap;

	/**
	 * Creates a new response with response body data
	 * 
	 * @param responseBody response body data
	 */
	public SuccessResponse(JsonNode responseBody, Object preparsedResponseBody) {

		// The bitmap stays null for a response built this way.
		mResponseBody = responseBody;
		mPreparsedNode = preparsedResponseBody;
	}

	/**
	 * Creates a new response with bitmap data
	 * 
	 * @param responseBitmap bitmap data retrieved
	 */
	public SuccessResponse(Bitmap responseBitmap) {

		// Only the bitmap is set; getResponseBody and getPreparsedNode return null for this
		// response.
		mResponseBitmap = responseBitmap;
	}

	/** @return the preparsedResponseBody */
	public Object getPreparsedNode() {

		return mPreparsedNode;
	}

	/** @return the responseBitmap */
	public Bitmap getResponseBitmap() {

		return mResponseBitmap;
	}

	/** @return the body */
	public JsonNode getResponseBody() {

		return mResponseBody;
	}


	/**
	 * Task responsible for posting success responses when request was completed successfully.
	 */
	public static class SuccessResponseRunnable implements Runnable {

		private final Request mRequest;

		private final SuccessResponse mResponse;

		private final RequestSender mRequestSender;

		public SuccessResponseRunnable(final RequestSender requestSender, final Request request,
		        final SuccessResponse response) {

			mRequest = request;
			mResponse = response;
			mRequestSender = requestSender;
		}

		@Override
		public void run() {

			// check if this request should be completed or is just a "old" request and should be discarded
			if (mRequest.getSequence() > mRequest.getRequestSender().getDiscardLimit()) {

				// Reached only when the sequence is above the sender's discard limit; older
				// responses are dropped without being marked finished or delivered. For example,
				// with a limit of 5, sequence 5 is discarded and sequence 6 is delivered. Finish
				// comes before the cancellation check, as for errors.
				mRequest.finish(); // set finished flag
				if (!mRequest.isCancelled()) {

					ResponseListener responseListener = null;

					int apiProcedureCode = -1;

					// get response listener
					if (mRequest instanceof ImageRequest) {
						responseListener = ((ImageRequest) mRequest).getResponseListener();
					}
					if (mRequest instanceof APIRequest) {
						apiProcedureCode = ((APIRequest) mRequest).getApiProcedureCode();
						if (responseListener == null) {
							final ApiConnector apiConnector = ((APIRequest) mRequest).getApiConnector();
							responseListener =
							        apiConnector.getResponseListener(((APIRequest) mRequest).getBindedListenerId());
						}
					}

					// Same lookup order as for errors: the image listener first, then the
					// connector's bound listener. With neither, the response is kept by the sender
					// rather than dropped.
					if (responseListener != null) {

						// special handling for displayable and background activity
						if (responseListener instanceof DisplayableReader.GetDisplayableResponseListener) {
							Context context = ((DisplayableReader.GetDisplayableResponseListener) responseListener).getContextProvider().getContext();
							if (context instanceof EASEActivity) {
								if (((EASEActivity) context).isWorkingInBackground()) {
									// activity that ordered this processing is in background, postpone this response
									final RequestSender.PostponedResponseDescriptor descriptor = new RequestSender.PostponedResponseDescriptor();
									descriptor.request = mRequest;
									// Success descriptors carry no hide flag; only errors set one.
									descriptor.successResponse = mResponse;
									mRequestSender.postponeResponse(descriptor);
								} else {
									// process and post response data
									responseListener.onSuccess(mRequest, mResponse, apiProcedureCode);
								}
								
							} else {
								// process and post response data
								responseListener.onSuccess(mRequest, mResponse, apiProcedureCode);
							}
							
						} else {

							// process and post response data
							responseListener.onSuccess(mRequest, mResponse, apiProcedureCode);
						}
					} else {

						// postpone response for future use
						final RequestSender.PostponedResponseDescriptor descriptor = new RequestSender.PostponedResponseDescriptor();
						descriptor.request = mRequest;
						descriptor.successResponse = mResponse;
						mRequestSender.postponeResponse(descriptor);
					}

					// process additional procedures arrived in this response
					processAdditionalResponses(mRequest, mResponse.getResponseBody());
				}
			}
		}

		/**
		 * Processes additional responses for each request.
		 */
		private void processAdditionalResponses(final Request request, final JsonNode body) {

			// Runs after delivery and after postponement alike, so additional responses are
			// processed right away even while the main response waits.
			if (request instanceof APIRequest) {
				final APIRequest apiRequest = ((APIRequest) request);
				if (apiRequest.getJsonBody() != null) {
					final JsonNode requestBody = apiRequest.getJsonBody();
					final ApiConnector apiConnector = apiRequest.getApiConnector();
					if (null != apiConnector) {
						if (requestBody.has("additionalRequests") && body.has("additionalResponses")) {
							// Both values are cast to ArrayNode, so a non-array value under either
							// key throws ClassCastException.
							final ArrayNode additionalRequestsBlocks = (ArrayNode) requestBody.get("additionalRequests");
							final ArrayNode additionalResponsesBlocks = (ArrayNode) body.get("additionalResponses");

							// process each additional response
							for (int i = 0; i < additionalRequestsBlocks.size(); i++) {
								// obtain request and response data
								String procedureName = null;
								// Requests and responses are paired by index. For example, 3
								// additional requests and 2 responses process only indexes 0 and
								// 1. Surplus responses are never read, and a request without
								// procedureName is skipped.
								if (additionalRequestsBlocks.has(i) && additionalRequestsBlocks.get(i).has("procedureName")) {
									procedureName = additionalRequestsBlocks.get(i).get("procedureName").asText();
								}
								JsonNode additionalResponse = null;
								if (additionalResponsesBlocks.has(i)) {
									additionalResponse = additionalResponsesBlocks.get(i);
								}

								// process and emit response
								if (null != additionalResponse && null != procedureName) {
									// The connector receives the original request block together
									// with its matching response.
									apiConnector.processAdditionalResponse(procedureName, additionalRequestsBlocks.get(i),
									        additionalResponse);
								}
							}
						}
					}
				}
			}
		}
	}
}
