package com.garlaro.android.ease.net;

import com.garlaro.android.ease.net.apiclient.SuccessResponse;

import java.io.IOException;

/**
 * One call to the API, run by a RequestSender. The sender numbers its requests in order; the
 * finished and cancelled flags may be read from any thread.
 */
public abstract class Request {

    private long mSequence;
    private RequestSender mRequestSender;
    private volatile boolean mFinished;
    private volatile boolean mCancelled;

    /** @return the path below the API's base URL */
    protected abstract String getPath();

    /** @return the JSON body to POST, or null for a GET */
    protected abstract byte[] getBody() throws IOException;

    /** Turns the answer's bytes into a response; runs on the sender's thread. */
    protected abstract SuccessResponse parseResponse(byte[] body) throws IOException;

    void attach(RequestSender requestSender, long sequence) {
        mRequestSender = requestSender;
        mSequence = sequence;
    }

    public long getSequence() {
        return mSequence;
    }

    public RequestSender getRequestSender() {
        return mRequestSender;
    }

    public void finish() {
        mFinished = true;
    }

    public boolean isFinished() {
        return mFinished;
    }

    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /** Like its answer, the failure of a request at or below the sender's discard limit is dropped. */
    public boolean shouldPostError() {
        return mSequence > mRequestSender.getDiscardLimit();
    }
}
