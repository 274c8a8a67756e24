package com.garlaro.cnl.android.ui.imagestream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garlaro.cnl.android.ui.imagestream.ImageStreamController.ImageItemsAdatper;

import java.util.HashSet;
import java.util.Set;

/**
 * Horizontal, endless carousel of square images (view height * scale), the centred one in the
 * middle. Drag moves it, a fling runs on and settles on an item, a tap selects the item under it.
 * Each frame goes to the surface when it is valid and, identically, to onDraw.
 */
public class ImageStreamView extends SurfaceView implements SurfaceHolder.Callback {

    public interface ImageStreamListener {
        /** A tap on the item at position; called on the UI thread. */
        void onImageItemSelected(int position);

        /** The centred item changed to position. */
        void onCenterItemChanged(int position);
    }

    private final ImageStreamController mController;
    private final GestureDetector mGestureDetector;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF mTile = new RectF();
    /** Positions with a request in flight, and positions whose request failed (never retried). */
    private final Set<Integer> mRequested = new HashSet<>(), mFailed = new HashSet<>();
    private ImageItemsAdatper mAdapter;
    private ImageStreamListener mListener;
    private int mLastCenter;
    private boolean mRendering, mRenderAgain;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            boolean running = mController.update(SystemClock.uptimeMillis());
            onOffsetChanged();
            if (running) {
                postOnAnimation(this);
            }
        }
    };

    private final ImageItemsAdatper.IImageStreamLoadingListener mLoadingListener = new ImageItemsAdatper.IImageStreamLoadingListener() {
        @Override
        public void onSuccess(int position) {
            mRequested.remove(position);
            render();
        }

        @Override
        public void onError(int position) {
            mRequested.remove(position);
            mFailed.add(position);
        }
    };

    public ImageStreamView(Context context, float scale) {
        super(context);
        mController = new ImageStreamController(scale);
        setWillNotDraw(false);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mController.stop();
                removeCallbacks(mFrame);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                getParent().requestDisallowInterceptTouchEvent(true);
                mController.scrollBy(-distanceX);
                onOffsetChanged();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mController.fling(velocityX, SystemClock.uptimeMillis());
                runAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mListener != null && mController.getCount() > 0) {
                    mListener.onImageItemSelected(mController.positionAt(e.getX()));
                }
                return true;
            }
        });
    }

    public void setAdapter(ImageItemsAdatper adapter) {
        mAdapter = adapter;
        mRequested.clear();
        mFailed.clear();
        mController.setCount(adapter != null ? adapter.getCount() : 0);
        onOffsetChanged();
    }

    public void setImageStreamListener(ImageStreamListener listener) {
        mListener = listener;
    }

    public void setPosition(int position) {
        removeCallbacks(mFrame);
        mController.setPosition(position);
        onOffsetChanged();
    }

    /** @return the position of the centred item */
    public int getPosition() {
        return mController.getPosition();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // A release without a fling settles on the nearest item.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !mController.isAnimating()) {
            mController.settle(SystemClock.uptimeMillis());
            runAnimation();
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mController.setViewSize(w, h);
        render();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFrame(canvas);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        render();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        render();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Nothing is shown any more: a running animation ends at once on its item.
        removeCallbacks(mFrame);
        mController.finish();
        onOffsetChanged();
    }

    private void runAnimation() {
        removeCallbacks(mFrame);
        postOnAnimation(mFrame);
    }

    private void onOffsetChanged() {
        int center = mController.getPosition();
        if (center != mLastCenter) {
            mLastCenter = center;
            if (mListener != null) {
                mListener.onCenterItemChanged(center);
            }
        }
        render();
    }

    /** Draws a frame on the surface (when valid) and invalidates, so onDraw draws the same. */
    private void render() {
        if (mRendering) {
            // The adapter answered synchronously from inside drawFrame.
            mRenderAgain = true;
            return;
        }
        mRendering = true;
        try {
            do {
                mRenderAgain = false;
                SurfaceHolder holder = getHolder();
                Surface surface = holder.getSurface();
                Canvas canvas = surface != null && surface.isValid() ? holder.lockCanvas() : null;
                if (canvas != null) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }
                // Without a surface the pass still requests the missing images.
                drawFrame(canvas);
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            } while (mRenderAgain);
        } finally {
            mRendering = false;
        }
        invalidate();
    }

    /** Draws the visible tiles (canvas may be null); a missing image is requested, its placeholder drawn. */
    private void drawFrame(Canvas canvas) {
        int size = (int) mController.getItemSize();
        if (mAdapter == null || mController.getCount() <= 0 || size <= 0) {
            return;
        }
        float top = mController.getItemTop();
        for (int i = mController.indexAt(0), last = mController.indexAt(getWidth()); i <= last; i++) {
            int position = mController.wrap(i);
            Bitmap bitmap = mAdapter.demandImage(position, size, size, Bitmap.Config.ARGB_8888);
            if (bitmap == null && !mFailed.contains(position) && mRequested.add(position)) {
                mAdapter.requestImage(position, size, size, Bitmap.Config.ARGB_8888, mLoadingListener);
                // An adapter that answered at once has the image already.
                bitmap = mAdapter.demandImage(position, size, size, Bitmap.Config.ARGB_8888);
            }
            if (canvas == null) {
                continue;
            }
            if (bitmap == null) {
                bitmap = mAdapter.getPlaceholderBitmap(size, size);
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                float left = mController.getItemLeft(i);
                mTile.set(left, top, left + size, top + size);
                canvas.drawBitmap(bitmap, null, mTile, mPaint);
            }
        }
    }
}
