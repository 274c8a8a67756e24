/*
 * Shows one image of a stream at a time and moves to the next on a timer, while letting an item
 * with a click action run that action. Each measure pass calls loadCurrentImage, which asks the
 * adapter for the bitmap at mCurrentPosition. If the bitmap is not ready, it requests the current
 * and next positions and shows a placeholder, and the loading listener's onSuccess calls
 * loadCurrentImage again. A java.util.Timer task posts to the UI thread, where it increments the
 * position, reloads and reschedules itself; the timer is created and cancelled as window
 * visibility changes and on detach. The widget reads its items modulo their count, so the counter
 * can keep growing, and clickable items are drawn through a drawable that tints itself while
 * pressed, focused or selected.
 */
package com.garlaro.android.ease.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.ImageStreamItem;
import com.garlaro.android.ease.net.ImageLoader;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;
import com.garlaro.cnl.android.ui.imagestream.ImageStreamController;
import com.evtevex.beta.R;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class ImageStreamFlipperWidget extends AdjustableImageView implements ViewWidget
{
    /**
     * Fallback flip interval in milliseconds, 10 seconds. It is used whenever mItemsDuration is
     * zero or negative, which includes before setItemsDurationSec has been called.
     */
    private static final long DEFAULT_ITEMS_DURATION = 10000;

    /**
     * Index of the shown item. The flip task increments it without bound, so every read of mItems
     * here reduces it modulo the array length. It is saved to and restored from instance state.
     */
    private int mCurrentPosition;
    private ImageLoader mImageLoader;
    private ImageStreamAdapter mAdapter;
    private ImageStreamItem[] mItems;
    private long mItemsDuration;
    /**
     * Non-null exactly while a flip is scheduled. Its null checks decide whether a new Timer is
     * created and whether the flip task reschedules. A fresh Timer is made on each start because a
     * cancelled java.util.Timer cannot accept new tasks.
     */
    private Timer mTimer;
    // Set while the window is hidden, so that a late image load starts no flipping then.
    private boolean mWindowHidden;
    /**
     * Requested image size in pixels. A value of 0 means not given; loadCurrentImage then falls
     * back to the measured size, and setPixelSize switches to CENTER_CROP.
     */
    private int mPixelWidth;
    private int mPixelHeight;
    /**
     * Raw positions whose load reported an error. loadCurrentImage does not request these
     * positions again.
     */
    private HashSet<Integer> mErrorImages = new HashSet<Integer>();
    private MarginHelper mMarginHelper;
    /**
     * Multiply tint built from the tile_highlight color. HighlightingDrawable applies it on press,
     * focus or selection.
     */
    private ColorFilter mHighlightColorFilter;

    public ImageStreamFlipperWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (context instanceof EASEActivity)
        {
            // The loader is only taken from an EASEActivity; for any other context it stays null
            // and is handed to the adapter as null.
            mImageLoader = ((EASEActivity) context).getImageLoader();
        }
        mMarginHelper = new MarginHelper(context);

        mHighlightColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.tile_highlight), PorterDuff.Mode.MULTIPLY);

        setScaleType(ScaleType.CENTER_INSIDE);
        setOnClickListener(mOnClickListener);
    }

    public void setItemsDurationSec(int itemsDurationSec)
    {
        // The cast to long happens before the multiply so large inputs do not overflow int. For
        // example, 3,000,000 s becomes 3,000,000,000 ms, which is above the int range. The new
        // value takes effect at the next scheduling.
        mItemsDuration = (long) itemsDurationSec * 1000;
    }

    public void setItems(ImageStreamItem[] items)
    {
        mItems = items;
        // Rebuilds the adapter around the new array. mCurrentPosition is left as it is.
        mAdapter = new ImageStreamAdapter(getContext(), mItems, mImageLoader);
    }

    public void setPixelSize(int width, int height)
    {
        mPixelWidth = width;
        mPixelHeight = height;
        // A zero in either dimension means the image is fetched at the measured size, so it is
        // cropped to fill the view. Otherwise it is fitted inside. postInvalidate allows this
        // method to be called off the UI thread.
        if (mPixelWidth == 0 || mPixelHeight == 0)
        {
            setScaleType(ScaleType.CENTER_CROP);
        }
        else
        {
            setScaleType(ScaleType.CENTER_INSIDE);
        }
        postInvalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        // Wraps the superclass state in a Bundle together with the position.
        // onRestoreInstanceState unpacks the same two keys.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putInt("currentPosition", mCurrentPosition);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            mCurrentPosition = bundle.getInt("currentPosition");
            Parcelable instanceState = bundle.getParcelable("instanceState");
            super.onRestoreInstanceState(instanceState);
        }
        else
        {
            // State not written by onSaveInstanceState is passed through unchanged.
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (mTimer != null)
        {
            // Stops flipping on detach. Setting the field to null lets a later visibility change
            // or image load create a new Timer.
            mTimer.cancel();
            mTimer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        // Recorded before the timer logic so loadCurrentImage can check it when a load finishes
        // later.
        mWindowHidden = visibility != VISIBLE;
        if (visibility == VISIBLE)
        {
            // Only one timer runs at a time, so a repeated VISIBLE event does not restart the
            // countdown.
            if (mTimer == null)
            {
                mTimer = new Timer();
                mTimer.schedule(new FlipImageTimerTask(), mItemsDuration <= 0 ? DEFAULT_ITEMS_DURATION : mItemsDuration);
            }
        }
        else
        {
            if (mTimer != null)
            {
                mTimer.cancel();
                mTimer = null;
            }
        }
        super.onWindowVisibilityChanged(visibility);
    }

    private void loadCurrentImage()
    {
        // Does nothing without an adapter or with no items. Each dimension falls back to the
        // measured size on its own. For example, a pixel size of 300x0 on a view measured at
        // 400x250 requests 300x250.
        if (mAdapter != null && mAdapter.getCount() > 0)
        {
            int width = mPixelWidth;
            int height = mPixelHeight;

            if (width == 0)
            {
                width = getMeasuredWidth();
            }
            if (height == 0)
            {
                height = getMeasuredHeight();
            }

            Bitmap bitmap = mAdapter.demandImage(mCurrentPosition, width, height, Bitmap.Config.ARGB_8888);
            if (bitmap == null)
            {
                // Requests the current image and prefetches the next one, skipping positions that
                // failed before. The placeholder stays on screen until onSuccess re-enters this
                // method and demandImage returns a bitmap.
                if (!mErrorImages.contains(mCurrentPosition))
                {
                    mAdapter.requestImage(mCurrentPosition, width, height, Bitmap.Config.ARGB_8888, imageStreamLoadingListener);
                }
                if (!mErrorImages.contains(mCurrentPosition + 1))
                {
                    mAdapter.requestImage(mCurrentPosition + 1, width, height, Bitmap.Config.ARGB_8888, imageStreamLoadingListener);
                }

                bitmap = mAdapter.getPlaceholderBitmap(width, height);
                setImageBitmap(bitmap);
            }
            else
            {
                setImageBitmap(bitmap);

                // Starts flipping once a real image is on screen, unless a timer is already
                // running or the view is hidden or detached.
                if (mTimer == null && !mWindowHidden && isAttachedToWindow())
                {
                    mTimer = new Timer();
                    mTimer.schedule(new FlipImageTimerTask(), mItemsDuration <= 0 ? DEFAULT_ITEMS_DURATION : mItemsDuration);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // AT_MOST caps the pixel size by the space offered, EXACTLY takes the parent's size, and
        // UNSPECIFIED uses the pixel size. For example, a pixel width of 300 gives 250 under
        // AT_MOST 250, 400 under EXACTLY 400, and 0 under AT_MOST if the pixel width is 0.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int realWidth = mPixelWidth;
        int realHeight = mPixelHeight;

        int width;
        int height;

        if (widthMode == MeasureSpec.AT_MOST)
        {
            width = Math.min(widthSize, realWidth);
        }
        else if (widthMode == MeasureSpec.EXACTLY)
        {
            width = widthSize;
        }
        else
        {
            width = realWidth;
        }

        if (heightMode == MeasureSpec.AT_MOST)
        {
            height = Math.min(heightSize, mPixelHeight);
        }
        else if (heightMode == MeasureSpec.EXACTLY)
        {
            height = heightSize;
        }
        else
        {
            height = realHeight;
        }

        setMeasuredDimension(width, height);
        // Loading happens here because the measured size is the fallback request size, so each
        // measure pass demands the image again.
        loadCurrentImage();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        // Picks the drawable from the current item: an item with a click action gets
        // HighlightingDrawable so it shows a pressed tint, and any other item gets a plain bitmap.
        // This method expects setItems to have been called first.
        ImageStreamItem item = mItems[mCurrentPosition % mItems.length];

        if (item == null || item.getOnClick() == null)
        {
            super.setImageBitmap(bitmap);
        }
        else
        {
            setImageDrawable(new HighlightingDrawable(bitmap));
        }
    }

    private View.OnClickListener mOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (mItems != null && mItems.length > 0)
            {
                // Uses the same modulo lookup as setImageBitmap, so the action that runs belongs
                // to the item on screen. Clicks are ignored for items without an action and for
                // contexts that are not an EASEActivity.
                ImageStreamItem currentItem = mItems[mCurrentPosition % mItems.length];

                if (currentItem != null && currentItem.getOnClick() != null)
                {
                    Context context = getBaseContext();

                    if (context instanceof EASEActivity)
                    {
                        EASEActivity myContext = (EASEActivity) context;
                        myContext.executeAction(currentItem.getOnClick());
                    }
                }
            }
        }

    };

    /**
     * The timer thread must not touch views, so the task only posts to the UI thread. Each task
     * runs once and schedules the next, so a change to mItemsDuration applies from the following
     * flip.
     */
    private class FlipImageTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    mCurrentPosition++;
                    loadCurrentImage();

                    // If the timer was cancelled and cleared after this runnable was posted, the
                    // chain ends here. The increment and reload have still happened.
                    if (mTimer != null)
                    {
                        mTimer.schedule(new FlipImageTimerTask(), mItemsDuration <= 0 ? DEFAULT_ITEMS_DURATION : mItemsDuration);
                    }
                }
            });
        }
    }

    /**
     * onSuccess reloads whatever position is current rather than the reported one. onError records
     * the position so loadCurrentImage stops requesting it.
     */
    private ImageStreamController.ImageItemsAdatper.IImageStreamLoadingListener imageStreamLoadingListener = new ImageStreamController.ImageItemsAdatper.IImageStreamLoadingListener()
    {
        @Override
        public void onSuccess(int position)
        {
            loadCurrentImage();
        }

        @Override
        public void onError(int position)
        {
            mErrorImages.add(position);
        }
    };

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);
        // Reapplies the stored margins to every new set of layout params.
        mMarginHelper.applyMargins(this);
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom)
    {
        // A negative value leaves that side unchanged. The values are kept in the helper, and
        // setLayoutParams applies them through applyMargins.
        if (left >= 0)
        {
            mMarginHelper.setLeftMarginValue(left);
        }

        if (right >= 0)
        {
            mMarginHelper.setRightMarginValue(right);
        }

        if (top >= 0)
        {
            mMarginHelper.setTopMarginValue(top);
        }

        if (bottom >= 0)
        {
            mMarginHelper.setBottomMarginValue(bottom);
        }
    }

    @Override
    public void setDisableBottomMargin(boolean disabled)
    {
        mMarginHelper.bottomDisabled(disabled, this);
    }

    @Override
    public void setDisableTopMargin(boolean disabled)
    {
        mMarginHelper.topDisabled(disabled, this);
    }

    @Override
    public void setDisableLeftMargin(boolean disabled)
    {
        mMarginHelper.leftDisabled(disabled, this);
    }

    @Override
    public void setDisableRightMargin(boolean disabled)
    {
        mMarginHelper.rightDisabled(disabled, this);
    }

    protected Context getBaseContext()
    {
        // Returns an Activity context directly. Otherwise it unwraps exactly one ContextWrapper
        // level, for example a theme wrapper around an activity. Any other context is returned as
        // is.
        Context context = getContext();

        if (context instanceof Activity)
        {
            return context;
        }

        if (context instanceof ContextWrapper)
        {
            context = ((ContextWrapper) context).getBaseContext();
        }

        return context;
    }

    @Override
    public void setManagedByAdapter(BaseAdapter origAdapter, ManagingListViewAdapter managingAdapter)
    {
    }

    /**
     * Reports itself as stateful so the view passes its drawable state to it. On each state change
     * it applies the multiply filter when pressed, focused or selected, clears it otherwise, and
     * redraws.
     */
    private class HighlightingDrawable extends BitmapDrawable
    {
        public HighlightingDrawable(Bitmap bitmap)
        {
            super(ImageStreamFlipperWidget.this.getResources(), bitmap);
        }

        @Override
        protected boolean onStateChange(int[] states)
        {
            if (isStateful())
            {
                boolean pressed = false;
                boolean focused = false;
                boolean selected = false;

                for (int state : states)
                {
                    if (state == android.R.attr.state_pressed)
                    {
                        pressed = true;
                    }
                    else if (state == android.R.attr.state_focused)
                    {
                        focused = true;
                    }
                    else if (state == android.R.attr.state_selected)
                    {
                        selected = true;
                    }
                }

                if (pressed || focused || selected)
                {
                    setColorFilter(mHighlightColorFilter);
                }
                else
                {
                    setColorFilter(null);
                }

                invalidateSelf();
            }
            return super.onStateChange(states);
        }

        @Override
        public boolean isStateful()
        {
            return true;
        }
    }
}
