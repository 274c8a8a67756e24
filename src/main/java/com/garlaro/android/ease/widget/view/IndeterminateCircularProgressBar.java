/*
 * Draws an indeterminate spinner of dots that chase each other round a circle, requesting a new
 * frame on every draw. Each onDraw turns the time elapsed since the first draw into a fraction of
 * the cycle. Each dot lags the previous one by 15 degrees, is 5% smaller, and has its angle eased
 * by a decelerate curve. onSizeChanged sizes the circle and the dots from the view's diagonal.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

import com.evtevex.beta.R;

public class IndeterminateCircularProgressBar extends ProgressBar
{
    private PointF mCenter;
    private int mWidth;
    private int mHeight;
    /**
     * Dot radius as a fraction of the diagonal; the scale constructor multiplies it.
     */
    private float mLoaderDotRadiusFactor = 0.032f;
    private float mLoaderDotRadius;
    private float mLoaderCircleRadius;
    private Interpolator mDotsInterpolator = new DecelerateInterpolator();
    private Paint mLoaderDotPaint;
    private int mDotsNumber;
    private int mCycleTime;
    private long mStartTime;

    public IndeterminateCircularProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mDotsNumber = getResources().getInteger(R.integer.circular_progress_dots_number);
        mCycleTime = getResources().getInteger(R.integer.circular_progress_cycle_duration);
        mLoaderDotPaint = new Paint();
        mLoaderDotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mLoaderDotPaint.setColor(getResources().getColor(R.color.circular_progress_dot_color));
        mLoaderDotPaint.setAntiAlias(true);
    }

    public IndeterminateCircularProgressBar(Context context, float scale)
    {
        this(context, null);
        mLoaderDotRadiusFactor = mLoaderDotRadiusFactor * scale;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        if (mStartTime == 0)
        {
            mStartTime = SystemClock.elapsedRealtime();
        }

        long countTime = SystemClock.elapsedRealtime() - mStartTime;
        // For example, a 1000 ms cycle after 2500 ms gives 2 whole cycles and a percent of 0.5.
        long cycles = countTime / mCycleTime;

        float percent = (float) (countTime - cycles * mCycleTime) / mCycleTime;

        for (int i = 0; i < mDotsNumber; i++)
        {
            drawLoaderDot(canvas, -15f * i, 1f - i * 0.05f, percent);
        }

        // Requesting a redraw from inside onDraw keeps the animation running for as long as the
        // view draws.
        postInvalidate();
    }

    private void drawLoaderDot(Canvas canvas, float delayDegrees, float dotScale, float percent)
    {
        // Nothing is drawn until onSizeChanged has given a positive size.
        if (mWidth <= 0 || mHeight <= 0)
        {
            return;
        }

        float degrees = percent * 360 + delayDegrees;

        // Lagging dots wrap around. For example, percent 0.02 for dot 2 gives 7.2 - 30 = -22.8,
        // which becomes 337.2. The -90 below starts the circle at 12 o'clock.
        if (degrees < 0)
        {
            degrees += 360;
        }

        float perc = degrees / 360;

        float angle = mDotsInterpolator.getInterpolation(perc);

        float x = (float) (mCenter.x + mLoaderCircleRadius * Math.cos(Math.toRadians(angle * 360 + delayDegrees - 90)));
        float y = (float) (mCenter.y + mLoaderCircleRadius * Math.sin(Math.toRadians(angle * 360 + delayDegrees - 90)));

        canvas.drawCircle(x, y, mLoaderDotRadius * dotScale, mLoaderDotPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if (w != mWidth || mHeight != h)
        {
            mWidth = w;
            mHeight = h;

            mCenter = new PointF(mWidth / 2, mHeight / 2);

            float diagonal = (float) Math.sqrt(mWidth * mWidth + mHeight * mHeight);

            // For example, a 300x400 view has a 500 diagonal, which gives a circle radius of 120
            // and a dot radius of 16 at factor 0.032.
            mLoaderCircleRadius = 0.24f * diagonal;
            mLoaderDotRadius = diagonal * mLoaderDotRadiusFactor;
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }
}
