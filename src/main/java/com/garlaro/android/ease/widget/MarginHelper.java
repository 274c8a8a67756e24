/*
 * Holds margin values and side toggles that are read only when margins are written to a view. The
 * value setters just store a number, so a new margin reaches the screen only on the next
 * applyMargins call or side toggle. A switched-off side is written as 0 while its stored value is
 * kept.
 */
package com.garlaro.android.ease.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garlaro.android.ease.data.fabric.Types;

/**
 * Keeps a widget's margins (pixels) and which sides are switched off, and writes them into the
 * widget's current layout params. BETA widgets get wider side margins by default than ALPHA ones.
 */
public class MarginHelper {

    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;
    private boolean mLeftDisabled;
    private boolean mTopDisabled;
    private boolean mRightDisabled;
    private boolean mBottomDisabled;

    public MarginHelper(Context context) {
        this(context, Types.UIGeneration.ALPHA);
    }

    public MarginHelper(Context context, Types.UIGeneration uiGeneration) {
        float density = context.getResources().getDisplayMetrics().density;
        int vertical = Math.round(8 * density);
        // Defaults are 8 dp vertically and 8 or 16 dp at the sides, rounded to pixels; at density
        // 2.0 a BETA widget gets 32 px sides, ALPHA 16 px, both 16 px top and bottom.
        int side = Math.round((uiGeneration == Types.UIGeneration.BETA ? 16 : 8) * density);
        mLeft = side;
        mRight = side;
        mTop = vertical;
        mBottom = vertical;
    }

    /** Writes the margins into the view's layout params, when they take margins. */
    public void applyMargins(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Null params or params without margins fail this check, so nothing is written until the
        // view sits in a parent whose params take margins.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(mLeftDisabled ? 0 : mLeft, mTopDisabled ? 0 : mTop,
                    mRightDisabled ? 0 : mRight, mBottomDisabled ? 0 : mBottom);
            // Editing the params object in place does not trigger a new layout pass by itself.
            view.requestLayout();
        }
    }

    /**
     * Stores only; call applyMargins afterwards for the view to change.
     */
    public void setLeftMarginValue(int left) {
        mLeft = left;
    }

    public void setTopMarginValue(int top) {
        mTop = top;
    }

    public void setRightMarginValue(int right) {
        mRight = right;
    }

    public void setBottomMarginValue(int bottom) {
        mBottom = bottom;
    }

    /**
     * Re-enabling restores mLeft, because disabling never overwrote it.
     */
    public void leftDisabled(boolean disabled, View view) {
        mLeftDisabled = disabled;
        applyMargins(view);
    }

    public void topDisabled(boolean disabled, View view) {
        mTopDisabled = disabled;
        applyMargins(view);
    }

    public void rightDisabled(boolean disabled, View view) {
        mRightDisabled = disabled;
        applyMargins(view);
    }

    public void bottomDisabled(boolean disabled, View view) {
        mBottomDisabled = disabled;
        applyMargins(view);
    }
}
