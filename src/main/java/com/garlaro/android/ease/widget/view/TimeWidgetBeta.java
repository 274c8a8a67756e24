/*
 * Shows a time value as a spinner with exactly one item, whose view holds an optional label and
 * the time text. setLabel and updateDisplay only store their text and ask the adapter to redraw,
 * and the adapter reads those fields each time it builds the item view. Tapping the spinner calls
 * the inherited time change dialog instead of opening a dropdown. Optional text decorations for
 * the label and the item are applied while the view is built.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextDecoration;
import com.garlaro.android.ease.utils.LayoutUtils;
import com.evtevex.beta.R;

public class TimeWidgetBeta extends TimeWidget {

    /**
     * Last text given to updateDisplay; it stays null until the first call and is the one item the
     * adapter shows.
     */
    private CharSequence mCurrentTimeText;
    private TimeWidgetBetaSpinner mSpinner;
    private CharSequence mLabelText;
    private boolean mForceUnshownValidation;
    /**
     * Decoration setters store the value without notifying the adapter, so a change shows only on
     * the next redraw, for example after setLabel or updateDisplay.
     */
    private TextDecoration mLabelDecoration;
    private TextDecoration mItemDecoration;

    public TimeWidgetBeta(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Types.UIGeneration getUIGeneration() {
        return Types.UIGeneration.BETA;
    }

    @Override
    protected void onCreateLayout(LayoutInflater inflater) {
        mSpinner = new TimeWidgetBetaSpinner(getContext());
        // The spinner fills the widget's width and wraps its own height.
        addView(mSpinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TimeWidgetBetaSpinnerAdapter spinnerAdapter = new TimeWidgetBetaSpinnerAdapter();
        mSpinner.setAdapter(spinnerAdapter);
        LayoutUtils.disableLongClickPopupShow(mSpinner);
    }

    @Override
    protected void updateDisplay(CharSequence timeText) {
        mCurrentTimeText = timeText;
        // Notifying the adapter makes the spinner rebuild its selected view, which picks up the
        // new time text.
        if (mSpinner.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void setLabel(CharSequence text) {
        mLabelText = text;
        if (mSpinner.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public String getName() {
        return mLabelText != null ? mLabelText.toString() : null;
    }

    public void setLabelDecoration(TextDecoration labelDecoration) {
        this.mLabelDecoration = labelDecoration;
    }

    public void setItemDecoration(TextDecoration itemDecoration) {
        this.mItemDecoration = itemDecoration;
    }

    @Override
    public boolean isForceUnshownValidation() {
        return mForceUnshownValidation;
    }

    @Override
    public void setForceUnshownValidation(boolean forceUnshownValidation) {
        this.mForceUnshownValidation = forceUnshownValidation;
    }

    private class TimeWidgetBetaSpinnerAdapter extends BaseAdapter {
        @Override
        public CharSequence getItem(int position) {
            return mCurrentTimeText;
        }

        @Override
        public int getCount() {
            // With exactly one item, position 0 is always the selected view, so the spinner always
            // shows the current time.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as it is; the label, text and decorations are reapplied on
            // every call, so nothing stale remains from the last bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_with_label_beta, parent, false);
            }
            TextDisplay labelTextDisplay = convertView.findViewById(R.id.label);

            if(mLabelDecoration != null) {
                LayoutUtils.applyTextDisplayDecoration(convertView.getContext(), mLabelDecoration, labelTextDisplay);
            }

            // An empty or null label hides the label row, so the spinner then shows only the time.
            if (TextUtils.isEmpty(mLabelText)) {
                labelTextDisplay.setVisibility(View.GONE);
            } else {
                labelTextDisplay.setVisibility(View.VISIBLE);
                labelTextDisplay.setText(mLabelText);
            }

            TextDisplay itemTextDisplay = convertView.findViewById(R.id.text);
            if(mItemDecoration != null) {
                LayoutUtils.applyTextDisplayDecoration(convertView.getContext(), mItemDecoration, itemTextDisplay);
            }

            // getItem ignores the position and returns mCurrentTimeText, which can be null before
            // the first updateDisplay.
            itemTextDisplay.setText(getItem(position));
            return convertView;
        }
    }

    private class TimeWidgetBetaSpinner extends AppCompatSpinner {

        public TimeWidgetBetaSpinner(Context context) {
            super(context);
        }

        /**
         * Super is not called, so the dropdown never opens; a click only opens the time change
         * dialog.
         */
        @Override
        public boolean performClick() {
            showTimeChangeDialog();
            return false;
        }
    }
}
