/*
 * Sends requests over HttpURLConnection on a pool of worker threads and turns each outcome into a
 * runnable posted to the main thread. send numbers a request, attaches it to this sender and hands
 * it to the pool; execute builds the URL from the base URL and the request's path, POSTs any body,
 * and picks success or one of the error constants from the HTTP status and any error object in the
 * answer. The discard limit is a sequence number read by the requests themselves. Responses that
 * cannot be delivered yet can be postponed and later handed out again in arrival order.
 */
package com.garlaro.android.ease.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.evtevex.android.apiclient.EvteVexErrorResponse;
import com.evtevex.beta.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs requests off the main thread against the EASE API and posts their results to the main
 * thread as SuccessResponseRunnable / ErrorResponseRunnable. Requests are numbered in sending
 * order; answers to requests numbered at or below the discard limit are dropped.
 */
public class RequestSender {

    /** A response kept until its listener can take it. */
    public static class PostponedResponseDescriptor {
        /**
         * A descriptor counts as a success when successResponse is non-null; otherwise
         * errorResponse and hideErrorDescription are used.
         */
        public Request request;
        public ErrorResponse errorResponse;
        public boolean hideErrorDescription;
        public SuccessResponse successResponse;
    }

    /**
     * Applies separately to connecting and to each read, so a slow but steady answer is not cut
     * off by it.
     */
    private static final int TIMEOUT_MS = 15000;

    private final Context mContext;
    private final String mBaseUrl;
    /**
     * A cached pool runs each request on its own thread without a limit, so answers can arrive in
     * any order, not in sending order.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 0, so the first request sent is numbered 1.
     */
    private final AtomicLong mSequence = new AtomicLong();
    /**
     * Volatile because worker threads read it through shouldPostError while the main thread may
     * raise it.
     */
    private volatile long mDiscardLimit;
    /**
     * Guarded by this sender's lock, which postponeResponse and handOutPostponedResponses both
     * take.
     */
    private final List<PostponedResponseDescriptor> mPostponedResponses = new ArrayList<>();

    public RequestSender(Context context) {
        mContext = context.getApplicationContext();
        mBaseUrl = context.getString(R.string.EASE_API_URL);
    }

    public void send(final Request request) {
        // The number is given before the request is queued, so it is known before any answer can
        // be posted.
        request.attach(this, mSequence.incrementAndGet());
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                execute(request);
            }
        });
    }

    public long getDiscardLimit() {
        return mDiscardLimit;
    }

    /** Drops the answers of every request sent so far. */
    public void discardSentRequests() {
        // For example, after five requests have been sent the limit becomes 5, so only requests
        // numbered 6 and later still post their errors.
        mDiscardLimit = mSequence.get();
    }

    public synchronized void postponeResponse(PostponedResponseDescriptor descriptor) {
        mPostponedResponses.add(descriptor);
    }

    /** Hands the postponed responses out again, in the order they arrived. */
    public void handOutPostponedResponses() {
        List<PostponedResponseDescriptor> descriptors;
        synchronized (this) {
            // The list is copied and cleared under the lock, and the runnables are posted outside
            // it; responses postponed meanwhile wait for the next call.
            descriptors = new ArrayList<>(mPostponedResponses);
            mPostponedResponses.clear();
        }
        for (PostponedResponseDescriptor descriptor : descriptors) {
            if (descriptor.successResponse != null) {
                mMainHandler.post(new SuccessResponse.SuccessResponseRunnable(this, descriptor.request, descriptor.successResponse));
            } else {
                mMainHandler.post(new ErrorResponse.ErrorResponseRunnable(this, descriptor.request, descriptor.errorResponse, descriptor.hideErrorDescription));
            }
        }
    }

    private void execute(Request request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mBaseUrl + request.getPath()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            byte[] body = request.getBody();
            // Without a body no method is set, so HttpURLConnection sends a GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // For a status of 500 or more the body is not read at all.
            if (status >= 500) {
                postError(request, ErrorResponse.SERVER_ERROR);
                return;
            }
            // A status of 400 or more has its body on the error stream.
            byte[] answer = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            // An API answer is always checked for an error object, even with status 200; other
            // requests only on 4xx.
            ErrorResponse error = request instanceof APIRequest || status >= 400 ? readError(answer) : null;
            if (error != null) {
                postError(request, error);
            } else if (status >= 400) {
                postError(request, ErrorResponse.SERVER_ERROR);
            } else {
                // Parsing runs on the worker thread, and an IOException it throws is reported as
                // COMMUNICATION_ERROR.
                SuccessResponse response = request.parseResponse(answer);
                LogAnalyticsResolver.getInstance().logSuccessfulResponse(mContext, procedureCode(request), imageId(request));
                mMainHandler.post(new SuccessResponse.SuccessResponseRunnable(this, request, response));
            }
        } catch (SocketTimeoutException e) {
            postError(request, ErrorResponse.COMMUNICATION_TIMEOUT_ERROR);
        } catch (IOException | RuntimeException e) {
            postError(request, ErrorResponse.COMMUNICATION_ERROR);
        }
    }

    /**
     * An answer {"error": {...}} names either one of ErrorResponse's constants ("errorResponse")
     * or the fields of an EvteVexErrorResponse. Anything else is not an error object.
     */
    static ErrorResponse readError(byte[] answer) {
        try {
            JsonNode error = JsonMapperProvider.getJsonMapper().readTree(answer).get("error");
            if (error == null || !error.isObject()) {
                return null;
            }
            if (error.has("errorResponse")) {
                // The name is looked up as a public static field of ErrorResponse; an unknown name
                // or a field of another type is caught below.
                return (ErrorResponse) ErrorResponse.class.getField(error.get("errorResponse").asText()).get(null);
            }
            return JsonMapperProvider.getJsonMapper().treeToValue(error, EvteVexErrorResponse.class);
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            // Any unreadable JSON, unknown name or mapping failure makes the answer count as
            // holding no error object.
            return null;
        }
    }

    private void postError(Request request, ErrorResponse error) {
        LogAnalyticsResolver.getInstance().logBasicFailureResponse(mContext, error, procedureCode(request), imageId(request));
        // Errors raised here never hide their description.
        mMainHandler.post(new ErrorResponse.ErrorResponseRunnable(this, request, error, false));
    }

    private static int procedureCode(Request request) {
        return request instanceof APIRequest ? ((APIRequest) request).getApiProcedureCode() : -1;
    }

    private static String imageId(Request request) {
        return request instanceof ImageRequest ? ((ImageRequest) request).getImageId() : "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getErrorStream can return null, which gives an empty array instead of an exception.
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int read; (read = stream.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
        }
        return out.toByteArray();
    }
}
