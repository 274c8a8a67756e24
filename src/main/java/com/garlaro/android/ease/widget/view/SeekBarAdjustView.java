/*
 * Draws a minus or plus sign centred in the view. setType picks the sign, sets a matching content
 * description and redraws; onDraw strokes a horizontal bar and, for INCREASE only, a vertical bar
 * across it.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evtevex.beta.R;

/**
 * The minus or plus button beside a RECTANGLE_ADJUST seek bar's indicator.
 */
public class SeekBarAdjustView extends View {

    public enum Type {
        DECREASE,
        INCREASE
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This is the default until setType is called, so an unconfigured view shows a plus.
     */
    private Type mType = Type.INCREASE;

    public SeekBarAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Drawn on the indicator, in the colour of its text and separators.
        mPaint.setColor(getResources().getColor(R.color.SEEK_BAR_INDICATOR_CONTENT_COLOR));
        // The 3 dp stroke is converted to pixels by the screen density, and round caps soften the
        // bar ends.
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setType(Type type) {
        mType = type;
        setContentDescription(type == Type.DECREASE ? "-" : "+");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Each bar spans half the shorter side, centred. For a 40x60 px view, half = 40 / 4 = 10,
        // so the bar runs from cx - 10 to cx + 10.
        float half = Math.min(getWidth(), getHeight()) / 4f;
        canvas.drawLine(cx - half, cy, cx + half, cy, mPaint);
        if (mType == Type.INCREASE) {
            canvas.drawLine(cx, cy - half, cx, cy + half, mPaint);
        }
    }
}
