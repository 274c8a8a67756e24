/*
 * Fetches one image's bytes from the image path of the API as a GET request. The answer is decoded
 * once to check it is a readable image; the decoded bitmap goes into the response, while the raw
 * bytes are kept on the request for the caller to cache.
 */
package com.garlaro.android.ease.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;

import java.io.IOException;

/**
 * Fetches one image by id; the answer goes straight to the request's own listener.
 */
public class ImageRequest extends Request {

    private final String mImageId;
    private final ResponseListener mResponseListener;
    /**
     * Stays null until parseResponse has decoded the answer, so it is null for a request that
     * failed.
     */
    private byte[] mImageData;

    public ImageRequest(String imageId, ResponseListener responseListener) {
        mImageId = imageId;
        mResponseListener = responseListener;
    }

    public String getImageId() {
        return mImageId;
    }

    public ResponseListener getResponseListener() {
        return mResponseListener;
    }

    /** @return the image file's bytes as received, once the answer has arrived */
    public byte[] getImageData() {
        return mImageData;
    }

    @Override
    protected String getPath() {
        // The id is appended as it is, without any escaping.
        return "/image/" + mImageId;
    }

    @Override
    protected byte[] getBody() {
        // A null body makes the sender leave the request as a GET.
        return null;
    }

    @Override
    protected SuccessResponse parseResponse(byte[] body) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
        // Undecodable bytes throw an IOException, which the sender reports as a communication
        // error instead of a success.
        if (bitmap == null) {
            throw new IOException("Image " + mImageId + " cannot be decoded");
        }
        // Set only after a successful decode, so a caller reading it after success always gets
        // bytes that decode to an image.
        mImageData = body;
        return new SuccessResponse(bitmap);
    }
}
