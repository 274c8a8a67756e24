package com.garlaro.cnl.android.ui.imagestream;

import android.graphics.Bitmap;

/**
 * Carousel model of ImageStreamView. The scroll offset is counted in items: offset 3.0 puts item 3
 * in the middle of the view. Item indexes are unbounded and wrap modulo the item count into
 * positions. Items are squares of view height * scale, side by side. Times are passed in (ms).
 */
public class ImageStreamController {

    /** Source of the item images. */
    public interface ImageItemsAdatper {
        int getCount();

        /** @return the cached bitmap, or null; position may exceed getCount() (wraps inside) */
        Bitmap demandImage(int position, int width, int height, Bitmap.Config config);

        /** Loads the image asynchronously; the listener is called on the UI thread. */
        void requestImage(int position, int width, int height, Bitmap.Config config, IImageStreamLoadingListener listener);

        Bitmap getPlaceholderBitmap(int width, int height);

        interface IImageStreamLoadingListener {
            void onSuccess(int position);

            void onError(int position);
        }
    }

    /** Deceleration of a fling, in items/s². */
    private static final float DECELERATION = 25f;
    /** Duration of settling on the nearest item, in ms; also the shortest fling. */
    private static final long SETTLE_DURATION = 200;
    private static final long MAX_FLING_DURATION = 3000;

    private final float mScale;
    private int mWidth, mHeight, mCount;
    private float mOffset, mStartOffset, mTargetOffset;
    private boolean mAnimating;
    private long mStartTime, mDuration;

    public ImageStreamController(float scale) {
        mScale = scale;
    }

    public void setViewSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** @return the side of an item in pixels */
    public float getItemSize() {
        return mHeight * mScale;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public int getCount() {
        return mCount;
    }

    public float getOffset() {
        return mOffset;
    }

    /** Drags the items by dx pixels (positive moves them to the right); stops any animation. */
    public void scrollBy(float dx) {
        if (getItemSize() > 0) {
            mAnimating = false;
            mOffset -= dx / getItemSize();
        }
    }

    /**
     * Starts a fling at velocityX pixels/s (positive to the right) that slows down at DECELERATION
     * and ends centred on the item nearest to where it would stop.
     */
    public void fling(float velocityX, long now) {
        if (getItemSize() <= 0) {
            return;
        }
        float v = -velocityX / getItemSize();
        float target = Math.round(mOffset + v * Math.abs(v) / (2 * DECELERATION));
        float distance = target - mOffset;
        // Decelerating from v to 0 over distance takes 2 * distance / v.
        long duration = distance * v > 0 ? (long) (2000 * distance / v) : SETTLE_DURATION;
        animateTo(target, Math.max(SETTLE_DURATION, Math.min(MAX_FLING_DURATION, duration)), now);
    }

    /** Starts moving to the nearest item. */
    public void settle(long now) {
        animateTo(Math.round(mOffset), SETTLE_DURATION, now);
    }

    private void animateTo(float target, long duration, long now) {
        mStartOffset = mOffset;
        mTargetOffset = target;
        mStartTime = now;
        mDuration = duration;
        mAnimating = true;
    }

    /** Moves the running animation to time now; @return whether it is still running */
    public boolean update(long now) {
        if (mAnimating) {
            float t = Math.max(0f, Math.min(1f, (now - mStartTime) / (float) Math.max(1, mDuration)));
            // Quadratic ease-out: constant deceleration to a stop at the target.
            mOffset = t < 1f ? mStartOffset + (mTargetOffset - mStartOffset) * (1 - (1 - t) * (1 - t)) : mTargetOffset;
            mAnimating = t < 1f;
        }
        return mAnimating;
    }

    /** Stops the animation where it is. */
    public void stop() {
        mAnimating = false;
    }

    /** Ends the animation at once at its target. */
    public void finish() {
        if (mAnimating) {
            mOffset = mTargetOffset;
            mAnimating = false;
        }
    }

    public boolean isAnimating() {
        return mAnimating;
    }

    /** @return the position of the centred item, in [0, count) (0 without items) */
    public int getPosition() {
        return wrap(Math.round(mOffset));
    }

    /** Centres the item at position; stops any animation. */
    public void setPosition(int position) {
        mAnimating = false;
        mOffset = position;
    }

    /** @return the unbounded index of the item under x */
    public int indexAt(float x) {
        float size = getItemSize();
        return size > 0 ? (int) Math.floor(mOffset + (x - mWidth / 2f) / size + 0.5f) : Math.round(mOffset);
    }

    /** @return the position of the item under x */
    public int positionAt(float x) {
        return wrap(indexAt(x));
    }

    /** @return the x of the left edge of the item with this unbounded index */
    public float getItemLeft(int index) {
        return mWidth / 2f + (index - mOffset - 0.5f) * getItemSize();
    }

    /** @return the y of the top edge of the items (vertically centred) */
    public float getItemTop() {
        return (mHeight - getItemSize()) / 2f;
    }

    /** @return index modulo the item count, never negative (0 without items) */
    public int wrap(int index) {
        return mCount > 0 ? ((index % mCount) + mCount) % mCount : 0;
    }
}
