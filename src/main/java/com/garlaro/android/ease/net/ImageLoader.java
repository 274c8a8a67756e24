package com.garlaro.android.ease.net;

import android.content.Context;
import android.graphics.Bitmap;

import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.cnl.android.cache.BitmapCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches images by id from the API and keeps them in the app's BitmapCache. Listeners hear of the
 * outcome on the main thread; one request serves everyone waiting for the same image.
 */
public class ImageLoader {

    /** Hears whether an image could be loaded. */
    public interface ImageLoadingListener {
        void onImageLoaded(String imageId);

        void onImageError(String imageId);
    }

    private final Context mContext;
    private final RequestSender mRequestSender;
    private final Map<String, List<ImageLoadingListener>> mPending = new HashMap<>();

    private final ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onSuccess(Request request, SuccessResponse response, int apiProcedureCode) {
            ImageRequest imageRequest = (ImageRequest) request;
            getCache().put(imageRequest.getImageId(), imageRequest.getImageData());
            for (ImageLoadingListener listener : takeListeners(imageRequest.getImageId())) {
                listener.onImageLoaded(imageRequest.getImageId());
            }
        }

        @Override
        public void onError(Request request, ErrorResponse error, int apiProcedureCode, boolean hideErrorDescription) {
            String imageId = ((ImageRequest) request).getImageId();
            for (ImageLoadingListener listener : takeListeners(imageId)) {
                listener.onImageError(imageId);
            }
        }
    };

    public ImageLoader(Context context, RequestSender requestSender) {
        mContext = context.getApplicationContext();
        mRequestSender = requestSender;
    }

    /**
     * @return the cached image scaled to fit width x height (as it is when a size is 0), or null
     * when it is not cached
     */
    public Bitmap getImage(String imageId, int width, int height, Bitmap.Config config) {
        Bitmap bitmap = getCache().get(imageId);
        if (bitmap == null) {
            return null;
        }
        if (width > 0 && height > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return config == null || bitmap.getConfig() == config ? bitmap : bitmap.copy(config, false);
    }

    /** Fetches the image unless a fetch of it is already running; the listener hears of it either way. */
    public void loadImage(String imageId, ImageLoadingListener listener) {
        synchronized (mPending) {
            List<ImageLoadingListener> waiting = mPending.get(imageId);
            if (waiting != null) {
                waiting.add(listener);
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(listener);
            mPending.put(imageId, waiting);
        }
        LogAnalyticsResolver.getInstance().logRequestExecution(mContext, "IMAGE_REQUEST", imageId);
        mRequestSender.send(new ImageRequest(imageId, mResponseListener));
    }

    /** Empties the image cache, so images are fetched again after an app update. */
    public static void onAppUpdated(Context context) {
        BitmapCache cache = BitmapCache.getCache();
        if (cache != null) {
            cache.removeAll();
        }
    }

    private List<ImageLoadingListener> takeListeners(String imageId) {
        synchronized (mPending) {
            List<ImageLoadingListener> waiting = mPending.remove(imageId);
            return waiting != null ? waiting : new ArrayList<ImageLoadingListener>();
        }
    }

    private BitmapCache getCache() {
        BitmapCache cache = BitmapCache.getCache();
        return cache != null ? cache : BitmapCache.createCache(mContext);
    }
}
