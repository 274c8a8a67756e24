/*
 * A TextView that takes part in the widget framework through ViewWidget and hands all margin
 * handling to a MarginHelper. Margin values and per-side disable flags go to the helper. Every
 * setLayoutParams call then has the helper apply margins to this view. Text selection is chosen
 * once, at construction.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;

/**
 * The text widget of a screen; also used for the labels of other widgets.
 */
public class TextDisplay extends TextView implements ViewWidget {

    private final MarginHelper mMarginHelper;

    public TextDisplay(Context context, AttributeSet attrs) {
        // This is the constructor used by inflation, so the text is not selectable unless the
        // three-argument constructor is used.
        this(context, attrs, false);
    }

    /**
     * @param selectable whether the user may select and copy the text
     */
    public TextDisplay(Context context, AttributeSet attrs, boolean selectable) {
        super(context, attrs);
        mMarginHelper = new MarginHelper(context);
        setTextIsSelectable(selectable);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // This runs after super, so the helper works on the params just installed rather than the
        // previous ones.
        mMarginHelper.applyMargins(this);
    }

    @Override
    public void setManagedByAdapter(BaseAdapter adapter, ManagingListViewAdapter managedBy) {
        // A text keeps no state that an adapter would have to restore.
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        // A negative argument leaves that side unchanged, so callers can set some sides only. For
        // example, setMargins(-1, 8, -1, -1) changes the top margin alone.
        if (left >= 0) mMarginHelper.setLeftMarginValue(left);
        if (right >= 0) mMarginHelper.setRightMarginValue(right);
        if (top >= 0) mMarginHelper.setTopMarginValue(top);
        if (bottom >= 0) mMarginHelper.setBottomMarginValue(bottom);
    }

    @Override
    public void setDisableBottomMargin(boolean disabled) {
        // Each disable call passes this view along with the flag, as do the other three sides.
        mMarginHelper.bottomDisabled(disabled, this);
    }

    @Override
    public void setDisableTopMargin(boolean disabled) {
        mMarginHelper.topDisabled(disabled, this);
    }

    @Override
    public void setDisableLeftMargin(boolean disabled) {
        mMarginHelper.leftDisabled(disabled, this);
    }

    @Override
    public void setDisableRightMargin(boolean disabled) {
        mMarginHelper.rightDisabled(disabled, this);
    }
}
