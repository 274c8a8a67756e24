/*
 * Shows a time value as a text display with a change button and an optional label above it. The
 * layout is built in onCreateLayout; the button opens the inherited time change dialog, and
 * updateDisplay writes the time text it is given into the display. The label stays hidden until
 * setLabel gets non-empty text, and getName returns that label text.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlaro.android.ease.data.fabric.Types;
import com.evtevex.beta.R;

public class TimeWidgetAlpha extends TimeWidget {

    private TextDisplay mTimeDisplay;
    private TextView mLabelText;
    private boolean mForceUnshownValidation;

    public TimeWidgetAlpha(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Types.UIGeneration getUIGeneration() {
        return Types.UIGeneration.ALPHA;
    }

    @Override
    protected void onCreateLayout(LayoutInflater inflater) {
        mLabelText = (TextView) inflater.inflate(R.layout.text_field_label_alpha, this, false);
        // Starts hidden so an unlabeled widget takes no space; setLabel shows it once the text is
        // non-empty.
        mLabelText.setVisibility(GONE);
        final LinearLayout timeChangeArea = (LinearLayout) inflater.inflate(R.layout.time_change_area, this, false);
        mTimeDisplay = timeChangeArea.findViewById(R.id.time_display);
        // Only the button opens the dialog; tapping the time text does nothing.
        timeChangeArea.findViewById(R.id.change_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeChangeDialog();
            }
        });

        // The label is added first so it sits before the time area.
        addView(mLabelText);
        addView(timeChangeArea);
    }

    @Override
    protected void updateDisplay(CharSequence timeText) {
        mTimeDisplay.setText(timeText);
    }

    @Override
    public void setLabel(CharSequence text) {
        mLabelText.setText(text);

        // Null and empty text both hide the label, so clearing it with either collapses the row.
        if (TextUtils.isEmpty(text)) {
            mLabelText.setVisibility(GONE);
        } else {
            mLabelText.setVisibility(VISIBLE);
        }
    }

    @Override
    public String getName() {
        return mLabelText.getText() != null ? mLabelText.getText().toString() : null;
    }

    @Override
    public boolean isForceUnshownValidation() {
        return mForceUnshownValidation;
    }

    @Override
    public void setForceUnshownValidation(boolean forceUnshownValidation) {
        this.mForceUnshownValidation = forceUnshownValidation;
    }

}
