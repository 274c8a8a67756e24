/*
 * Animates money moving between a source icon at the left edge and a destination icon at the right
 * edge of an indeterminate progress bar. In normal mode several coins travel across, and in
 * verification mode a single icon travels across. The constructor loads the bitmaps, paints, sizes
 * and per-coin timing, and onSizeChanged fixes the two end centres. Each onDraw measures time from
 * its first frame, maps that time to a 0..1 position, and draws the moving items beneath the base
 * icons. It then schedules another redraw so the animation never stops.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import com.evtevex.beta.R;

public class IndeterminateMoneyTransferProgressBar extends ProgressBar {

  private static final float BASIC_SLOW_POINT = 0.75f;
  private static final float SLOW_DISTANCE = 0.2f;
  private static final float SLOW_STEP = 0.04f;

  private static final float FADE_DISTANCE_FACTOR = 0.15f;

  private Bitmap mSourceBitmap;
  private Bitmap mDestinationBitmap;
  private Bitmap mVerificationIcon;

  private Paint mSourcePaint;
  private Paint mDestinationPaint;
  private Paint mVerificationPaint;

  private Paint mCoinPaint;
  private Paint mCoinOuterPaint;
  private float mCoinInnerRadius;
  private float mCoinOuterRadius;

  private Paint mCoinTextPaint;
  private String mCoinText;
  private float mCoinTextOffsetX;
  private float mCoinTextOffsetY;

  private int mWidth;
  private int mHeight;
  private int mSourceCenterX;
  private int mDestinationCenterX;

  private long mStartTime;

  private int mCoinCount;
  private long mAnimationDuration;
  private long mAnimationFastDuration;
  private long mVerificationAnimationDuration;

  private long[] mCoinTimeOffsets;
  private CoinInterpolator mCoinInterpolators[];

  private AccelerateDecelerateInterpolator mVerificationIconInterpolator;

  private boolean mVerificationMode;

  /**
   * Builds the view with no XML attributes, then sets the mode after the full setup in the
   * delegated constructor has run.
   */
  public IndeterminateMoneyTransferProgressBar(Context context, boolean verificationMode) {
    this(context, null);
    mVerificationMode = verificationMode;
  }

  public IndeterminateMoneyTransferProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);

    //make sure our custom indeterminate drawable is used
    setIndeterminateDrawable(null);

    mSourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_account_balance_wallet_black);
    mDestinationBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_account_balance_black);
    mVerificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_payment_verification_black);

    mSourcePaint = new Paint();
    mSourcePaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.money_transfer_source_color), PorterDuff.Mode.SRC_IN));

    mDestinationPaint = new Paint();
    mDestinationPaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.money_transfer_destination_color), PorterDuff.Mode.SRC_IN));

    mVerificationPaint = new Paint();
    mVerificationPaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.money_transfer_coin_color), PorterDuff.Mode.SRC_IN));

    mCoinPaint = new Paint();
    mCoinPaint.setColor(getResources().getColor(R.color.money_transfer_coin_color));
    mCoinPaint.setAntiAlias(true);

    mCoinOuterPaint = new Paint();
    mCoinOuterPaint.setColor(getResources().getColor(R.color.money_transfer_coin_color));
    mCoinOuterPaint.setStyle(Paint.Style.STROKE);
    mCoinOuterPaint.setAntiAlias(true);

    mCoinInnerRadius = getResources().getDimension(R.dimen.money_transfer_coin_inner_size) / 2;
    mCoinOuterRadius = getResources().getDimension(R.dimen.money_transfer_coin_outer_size) / 2;
    // The ring stroke is half the gap between the two radii; for radii 10 and 14 the stroke is 2.
    mCoinOuterPaint.setStrokeWidth((mCoinOuterRadius - mCoinInnerRadius) / 2);

    mCoinTextPaint = new Paint();
    mCoinTextPaint.setColor(getResources().getColor(R.color.money_transfer_coin_text_color));
    mCoinTextPaint.setTextSize(getResources().getDimension(R.dimen.money_transfer_coin_text_size));
    mCoinTextPaint.setAntiAlias(true);

    mCoinText = getResources().getString(R.string.money_transfer_coin_text);
    Rect bounds = new Rect();
    mCoinTextPaint.getTextBounds(mCoinText, 0, mCoinText.length(), bounds);
    // These hold the centre of the text bounds, so subtracting them from a point centres the text
    // on that point.
    mCoinTextOffsetX = bounds.exactCenterX();
    mCoinTextOffsetY = bounds.exactCenterY();

    mCoinCount = getResources().getInteger(R.integer.moneny_trasnfer_coin_count);
    mAnimationDuration = getResources().getInteger(R.integer.money_transfer_animation_duration);
    mAnimationFastDuration = getResources().getInteger(R.integer.money_transfer_animation_fast_duration);
    mVerificationAnimationDuration = getResources().getInteger(R.integer.money_transfer_verification_animation_duration);

    mCoinInterpolators = new CoinInterpolator[mCoinCount];
    mCoinTimeOffsets = new long[mCoinCount];

    // Each later coin gets a slow window 0.04 further left, so its window is shifted rather than
    // overlapping exactly: coin 0 slows between 0.55 and 0.75, and coin 1 between 0.51 and 0.71.
    float slow = BASIC_SLOW_POINT;
    for (int i = 0; i < mCoinCount; ++i) {
      // Coin i uses offset D - i*F, which under modulo D makes it lag coin 0 by i*F. Adding D
      // instead of subtracting i*F keeps the timestamp non-negative while i*F is at most D,
      // because Java's % would otherwise return negative values.
      mCoinTimeOffsets[i] = mAnimationDuration - i * mAnimationFastDuration;
      mCoinInterpolators[i] = new CoinInterpolator(slow - SLOW_DISTANCE, slow, mAnimationFastDuration, (mCoinCount - 1) * mAnimationFastDuration, mAnimationDuration);
      slow -= SLOW_STEP;
    }

    mVerificationIconInterpolator = new AccelerateDecelerateInterpolator();
  }

  public void setVerificationMode(boolean verificationMode) {
    mVerificationMode = verificationMode;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    if (mWidth != w || mHeight != h) {
      mWidth = w;
      mHeight = h;

      // The source bitmap is drawn at x=0 and the destination bitmap is right-aligned, so these
      // are the horizontal centres of the two end icons.
      mSourceCenterX = mSourceBitmap.getWidth() / 2;
      mDestinationCenterX = mWidth - mDestinationBitmap.getWidth() / 2;
    }
    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // A zero start time means no frame has been drawn yet, so the first draw fixes the animation's
    // time origin.
    if (this.mStartTime == 0) {
      this.mStartTime = SystemClock.elapsedRealtime();
    }
    if (mVerificationMode) {
      // The elapsed time modulo the cycle, divided by the cycle, gives the fraction of the current
      // cycle. For a 2000 ms cycle at 4500 ms elapsed this is 500/2000 = 0.25.
      float input = (float) ((SystemClock.elapsedRealtime() - mStartTime) % mVerificationAnimationDuration) / mVerificationAnimationDuration;
      drawVerificationIcon(canvas, mVerificationIconInterpolator.getInterpolation(input));
    } else {
      for (int i = 0; i < mCoinCount; ++i) {
        drawCoin(canvas, mCoinInterpolators[i].getInterpolation(SystemClock.elapsedRealtime() - mStartTime + mCoinTimeOffsets[i]));
      }
    }
    // The base icons are drawn last so they cover the moving items where those items overlap the
    // ends.
    drawBase(canvas);
    // Requesting another frame on every draw keeps the animation running for as long as the view
    // draws.
    postInvalidate();
  }

  private void drawCoin(Canvas canvas, float value) {
    float currentX = mSourceCenterX + (mDestinationCenterX - mSourceCenterX) * value;
    float currentY = mHeight / 2;

    // The coin fades near both ends, so at value 1, while a coin rests at the destination, it is
    // fully transparent.
    resolveIconAlpha(value, mCoinPaint, mCoinTextPaint, mCoinOuterPaint);

    canvas.drawCircle(currentX, currentY, mCoinInnerRadius, mCoinPaint);
    canvas.drawCircle(currentX, currentY, mCoinOuterRadius, mCoinOuterPaint);
    canvas.drawText(mCoinText, currentX - mCoinTextOffsetX, currentY - mCoinTextOffsetY, mCoinTextPaint);
  }

  private void drawVerificationIcon(Canvas canvas, float value) {
    // drawBitmap takes the top-left corner, so half the icon width is subtracted to centre the
    // icon on the interpolated x.
    float currentX = mSourceCenterX + (mDestinationCenterX - mSourceCenterX) * value - mVerificationIcon.getWidth() / 2;
    float currentY = mHeight / 2 - mVerificationIcon.getHeight() / 2;

    resolveIconAlpha(value, mVerificationPaint);

    canvas.drawBitmap(mVerificationIcon, currentX, currentY, mVerificationPaint);
  }

  /**
   * Opacity ramps up over the first 15% of travel and down over the last 15%. Value 0.075 gives
   * 0.5, so alpha is 127, and value 0.925 gives 1 - 0.075/0.15 = 0.5 as well. Values in between
   * stay fully opaque.
   */
  private static void resolveIconAlpha(float value, Paint... paints) {
    float fadeLine = 1 - FADE_DISTANCE_FACTOR;
    float opacity = 1f;
    if (value > fadeLine || value < FADE_DISTANCE_FACTOR) {
      if (value < FADE_DISTANCE_FACTOR) {
        opacity = value / FADE_DISTANCE_FACTOR;
      } else {
        opacity = 1 - (value - fadeLine) / FADE_DISTANCE_FACTOR;
      }
    }
    for (Paint paint : paints) {
      paint.setAlpha((int) (255f * opacity));
    }
  }

  private void drawBase(Canvas canvas) {
    canvas.drawBitmap(mSourceBitmap, 0, (mHeight - mSourceBitmap.getHeight()) / 2, mSourcePaint);
    canvas.drawBitmap(mDestinationBitmap, mWidth - mDestinationBitmap.getWidth(), (mHeight - mDestinationBitmap.getHeight()) / 2, mDestinationPaint);
  }

  /**
   * Maps a time in ms to a 0..1 position over a cycle of length D in four phases. It eases from 0
   * to slowStart over F, moves linearly to slowEnd, eases to 1 over another F, and then holds at 1
   * for the rest time. The linear phase exists only when D exceeds rest + 2F.
   */
  private static class CoinInterpolator {
    private AccelerateDecelerateInterpolator mFastInterpolator;
    private LinearInterpolator mSlowInterpolator;
    private long mRestDuration;
    private long mAnimationDuration;
    private long mFastDuration;
    private float mSlowStart;
    private float mSlowEnd;
    private long mSlowDuration;

    public CoinInterpolator(float slowStart, float slowEnd, long fastDuration, long restDuration, long animationDuration) {
      mFastInterpolator = new AccelerateDecelerateInterpolator();
      mSlowInterpolator = new LinearInterpolator();
      mRestDuration = restDuration;
      mAnimationDuration = animationDuration;
      mSlowStart = slowStart;
      mSlowEnd = slowEnd;
      mFastDuration = fastDuration;
      mSlowDuration = mAnimationDuration - mRestDuration - mFastDuration * 2;
    }

    public float getInterpolation(long timeStamp) {
      // The modulo makes the cycle repeat. For example, with F=500, rest=1000 and D=3000, the
      // phases are 0-500, 500-1500, 1500-2000 and 2000-3000.
      long virtualTimeStamp = timeStamp % mAnimationDuration;

      if (virtualTimeStamp < mFastDuration) {
        float input = (float) virtualTimeStamp / mFastDuration;
        return mSlowStart * mFastInterpolator.getInterpolation(input);
      } else if (virtualTimeStamp >= mFastDuration && virtualTimeStamp < mAnimationDuration - mFastDuration - mRestDuration) {
        float input = (float) (virtualTimeStamp - mFastDuration) / (mAnimationDuration - mFastDuration * 2 - mRestDuration);
        return mSlowStart + (mSlowEnd - mSlowStart) * mSlowInterpolator.getInterpolation(input);
      } else if (virtualTimeStamp < mAnimationDuration - mRestDuration) {
        // The divisor equals F, because D - (F + slow) - rest reduces to F. This maps the final
        // ease phase onto 0..1.
        float input = (float) (virtualTimeStamp - (mFastDuration + mSlowDuration)) / (mAnimationDuration - (mFastDuration + mSlowDuration) - mRestDuration);
        return mSlowEnd + (1 - mSlowEnd) * mFastInterpolator.getInterpolation(input);
      } else {
        return 1f;
      }
    }
  }
}
