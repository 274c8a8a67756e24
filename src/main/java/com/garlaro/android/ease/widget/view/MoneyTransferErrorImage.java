/*
 * Draws a static failed-transfer picture: the source icon on the left, the destination icon on the
 * right, a dashed line joining them, and an error icon centred over the line. The error drawable
 * comes from the optional errorImage XML attribute, with a built-in icon used when that attribute
 * is absent or cannot be read. The constructor prepares every tinted paint and drawable,
 * onSizeChanged records the view size, and onDraw paints the three layers in a fixed back-to-front
 * order.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evtevex.beta.R;

public class MoneyTransferErrorImage extends View {

  private Bitmap mSourceBitmap;
  private Paint mSourcePaint;

  private Bitmap mDestinationBitmap;
  private Paint mDestinationPaint;

  private Drawable mErrorIconDrawable;
  private Paint mErrorIconPaint;

  private Paint mConnectionPaint;

  private int mWidth;
  private int mHeight;
  private int mSourceCenterX;
  private int mDestinationCenterX;

  public MoneyTransferErrorImage(Context context,  AttributeSet attrs) {
    super(context, attrs);

    // The view is drawn on a software layer instead of with hardware acceleration.
    setLayerType(LAYER_TYPE_SOFTWARE, null);

    if(attrs != null) {
      TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.MoneyTransferErrorImage);
      // Any failure while reading the attribute is swallowed and leaves the drawable null, so the
      // default icon below is used instead.
      try {
        mErrorIconDrawable = array.getDrawable(R.styleable.MoneyTransferErrorImage_errorImage);
      } catch (Exception e) {
        // Do nothing
      }

      // The TypedArray is recycled after reading because it is a pooled object.
      array.recycle();
    }

    if (mErrorIconDrawable == null) {
      mErrorIconDrawable = getResources().getDrawable(R.drawable.ic_payment_error_black);
    }

    mSourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_account_balance_wallet_black);
    mDestinationBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_account_balance_black);

    mSourcePaint = new Paint();
    mSourcePaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.money_transfer_source_color), PorterDuff.Mode.SRC_IN));

    mDestinationPaint = new Paint();
    mDestinationPaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.money_transfer_destination_color), PorterDuff.Mode.SRC_IN));

    // SRC_IN keeps the icon's shape but replaces its colours with the destination colour, matching
    // the right-hand icon.
    mErrorIconDrawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.money_transfer_destination_color), PorterDuff.Mode.SRC_IN));

    mConnectionPaint = new Paint();
    mConnectionPaint.setStrokeWidth(getResources().getDimension(R.dimen.money_transfer_connection_line_width));
    mConnectionPaint.setColor(getResources().getColor(R.color.money_transfer_source_color));
    mConnectionPaint.setStyle(Paint.Style.STROKE);
    // The line alternates 2 px of dash with 4 px of gap, starting at phase 0.
    mConnectionPaint.setPathEffect(new DashPathEffect(new float[] { 2, 4 }, 0));
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    if (mWidth != w || mHeight != h) {
      mWidth = w;
      mHeight = h;

      mSourceCenterX = mSourceBitmap.getWidth() / 2;
      mDestinationCenterX = mWidth - mDestinationBitmap.getWidth() / 2;
    }
    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawBase(canvas);
    drawConnectionLine(canvas);
    // The error icon is drawn last so it sits on top of the dashed line at the centre.
    drawErrorIcon(canvas);

  }

  private void drawBase(Canvas canvas) {
    canvas.drawBitmap(mSourceBitmap, 0, (mHeight - mSourceBitmap.getHeight()) / 2, mSourcePaint);
    canvas.drawBitmap(mDestinationBitmap, mWidth - mDestinationBitmap.getWidth(), (mHeight - mDestinationBitmap.getHeight()) / 2, mDestinationPaint);
  }

  private void drawConnectionLine(Canvas canvas){
    // The line runs from the right edge of the source bitmap to the left edge of the destination
    // bitmap at half the view height, so it never overlaps either icon.
    canvas.drawLine(mSourceBitmap.getWidth(), mHeight/2, mWidth - mDestinationBitmap.getWidth(), mHeight /2,mConnectionPaint);
  }

  private void drawErrorIcon(Canvas canvas) {
    // The icon is placed at its intrinsic size around the view centre. Bounds are set again on
    // every draw, so they follow any change in size.
    int left = mWidth/2 - mErrorIconDrawable.getIntrinsicWidth()/2;
    int top = mHeight/2 - mErrorIconDrawable.getIntrinsicHeight()/2;
    mErrorIconDrawable.setBounds(left, top, left + mErrorIconDrawable.getIntrinsicWidth(), top + mErrorIconDrawable.getIntrinsicHeight());
    mErrorIconDrawable.draw(canvas);
  }
}
