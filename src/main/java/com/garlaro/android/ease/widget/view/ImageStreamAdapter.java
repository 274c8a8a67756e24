package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.garlaro.android.ease.data.fabric.ImageStreamItem;
import com.garlaro.android.ease.net.ImageLoader;
import com.garlaro.cnl.android.ui.imagestream.ImageStreamController;

/**
 * Gives an image stream the bitmaps of its items through the ImageLoader. Positions wrap modulo
 * the item count. Without a loader (outside a screen) no image can be had.
 */
public class ImageStreamAdapter implements ImageStreamController.ImageItemsAdatper {

    private static final int PLACEHOLDER_COLOR = Color.rgb(0xE0, 0xE0, 0xE0);

    private final ImageStreamItem[] mItems;
    private final ImageLoader mImageLoader;

    public ImageStreamAdapter(Context context, ImageStreamItem[] items, ImageLoader imageLoader) {
        mItems = items != null ? items : new ImageStreamItem[0];
        mImageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Bitmap demandImage(int position, int width, int height, Bitmap.Config config) {
        String imageId = imageId(position);
        return mImageLoader == null || imageId == null ? null : mImageLoader.getImage(imageId, width, height, config);
    }

    @Override
    public void requestImage(final int position, int width, int height, Bitmap.Config config,
                             final IImageStreamLoadingListener listener) {
        String imageId = imageId(position);
        if (mImageLoader == null || imageId == null) {
            listener.onError(position);
            return;
        }
        if (mImageLoader.getImage(imageId, 0, 0, null) != null) {
            // Already here, e.g. the flipper prefetching a shown image: fetching it again would
            // answer onSuccess, which asks for it again, and so on.
            return;
        }
        mImageLoader.loadImage(imageId, new ImageLoader.ImageLoadingListener() {
            @Override
            public void onImageLoaded(String imageId) {
                listener.onSuccess(position);
            }

            @Override
            public void onImageError(String imageId) {
                listener.onError(position);
            }
        });
    }

    @Override
    public Bitmap getPlaceholderBitmap(int width, int height) {
        Bitmap placeholder = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        placeholder.eraseColor(PLACEHOLDER_COLOR);
        return placeholder;
    }

    private String imageId(int position) {
        ImageStreamItem item = mItems.length > 0 ? mItems[Math.abs(position % mItems.length)] : null;
        return item != null ? item.getImageId() : null;
    }
}
