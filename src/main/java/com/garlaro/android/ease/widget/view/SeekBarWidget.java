/*
 * Draws a horizontal seek bar whose evenly spaced points come from choice data, and slides a child
 * indicator view (a circle, or a rectangle with decrease and increase buttons) along it to mark
 * the selected point. The shared state is mCurrentOffset, a value from 0 to 1. setCurrentOffset
 * clamps it, moves the indicator child, updates the indicator text and schedules the mapped
 * actions whenever the closest point changes, while onDraw paints the bar, points, fading labels
 * and the triangle pointer from the same value. Touches pass through onInterceptTouchEvent and
 * onTouchEvent into one gesture detector, and on release alignIndicator animates the offset onto
 * the nearest point. As a form field it maps choice values to points, so setChoiceData must run
 * before setValue or getValue can return anything.
 */
package com.garlaro.android.ease.widget.view;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.activities.IDisplayableActivityAdapter;
import com.garlaro.android.ease.data.FormFieldCacheManager;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ChoiceData;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;
import com.evtevex.beta.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * The view is both the visual widget and the holder of the form value; the value is never stored
 * separately but read back from the indicator offset.
 */
public class SeekBarWidget extends FrameLayout implements ViewWidget, FormFieldWidget {

    /**
     * Holds margin values given through setMargins and the disable flags, and writes them onto
     * this view's layout params.
     */
    private MarginHelper mMarginHelper;

    /**
     * A point on the bar: mOffset is its position from 0 to 1 along the bar, and mName is the
     * label drawn under it and shown in the indicator text when it is the closest point.
     */
    private class SeekBarPoint {
        private float mOffset;
        private String mName;

        public SeekBarPoint(float offset, String name) {
            this.mOffset = offset;
            this.mName = name;
        }
    }
    /**
     * Simple data source for choice elements
     */
    private ChoiceData[] mChoiceData;
    /**
     * Position of points on seek bar
     */
    private ArrayList<SeekBarPoint> mPoints;
    /**
     * Current offset of pressed point, it ranges 0-1. Represents both x coordinate of pressed point
     * and indicator position
     */
    private float mCurrentOffset;
    /**
     * Points radius
     */
    private float mPointRadius;
    /**
     * Paint objects
     */
    private Paint mPointPaint;
    private Paint mBarPaint;
    private Paint mIndicatorPointerPaint;
    private Paint mPointLabelPaint;
    /**
     * Points and bar color
     */
    private int mBarColor;
    /**
     * Bar width
     */
    private float mBarWidth;
    /**
     * Allows highlighting the indicator on show press only after touch events reached onTouchEvent
     */
    private boolean mAllowShowPress;
    /**
     * Set when touch down lands on the indicator, allows dragging it
     */
    private boolean mAllowIndicatorChanges;
    /**
     * Indicator pointer (triangle) side length
     */
    private float mIndicatorPointerSize;
    /**
     * Default indicator color
     */
    private int mIndicatorColor;
    /**
     * Target color of the press animation; it is only read when a press starts, so changing it
     * does not recolor an indicator that is already highlighted.
     */
    private int mIndicatorHighlightColor;
    /**
     * Color currently shown by the indicator background and pointer; the color animator reads it
     * as its start value and writes each frame through setCurrentIndicatorColor.
     */
    private int mCurrentIndicatorColor;
    /**
     * Indicator pressed state
     */
    private boolean mIndicatorPressed;
    /**
     * Rectangle indicator width
     */
    private float mRectAdjustIndicatorWidth;
    /**
     * Rectangle indicator height
     */
    private float mRectAdjustIndicatorHeight;
    /**
     * Background of indicator, both adjust rectangle and round type
     */
    private GradientDrawable mIndicatorBg;
    /**
     * Indicator type (rounded or adjust rectangle)
     */
    private Types.SeekBarIndicatorType mIndicatorType = Types.SeekBarIndicatorType.ROUNDED;
    /**
     * Indicator pointer path, can be used in both rectangle adjust and round type.
     */
    private Path mIndicatorPointerPath;
    /**
     * Rounded indicator size
     */
    private float mRoundedIndicatorSize;
    /**
     * Indicator vertical offset
     */
    private float mIndicatorVerticalOffset;
    /**
     * Text view showing the name of the selected point
     */
    private TextView mIndicatorText;
    /**
     * Rounded indicator
     */
    private LinearLayout mRoundedIndicator;
    /**
     * Last closest point to offset used to display text on indicators/fire new actions.
     */
    private SeekBarPoint mLastClosestPointForText;
    /**
     * Corner radius of rectangular indicator
     */
    private float mRectAdjustIndicatorCornerRadius;
    /**
     * Rectangle indicator
     */
    private LinearLayout mAdjustRectIndicator;
    /**
     * Only first and last points and their names should be shown on seek bar
     */
    private boolean mShowLimitsOnly;
    /**
     * Point text label size
     */
    private float mPointLabelTextSize;
    /**
     * Rounded indicator max pointer deviation (in angles)
     */
    private int mRoundedIndicatorPointerMaxDeviation;
    /**
     * Rectangle adjust indicator pointer max deviation (in angles)
     */
    private int mRectAdjustIndicatorPointerMaxDeviation;
    /**
     * Actions to execute after selecting point
     */
    private Map<String, Action> mOnSelectedActions;
    /**
     * Actions to execute after unselecting point
     */
    private Map<String, Action> mOnNotSelectedActions;
    /**
     * Indicator separator width
     */
    private int mIndicatorContentSeparatorWidth;
    /**
     * Indicator separator height
     */
    private int mIndicatorContentSeparatorHeight;
    /**
     * Indicator content color
     */
    private int mIndicatorContentColor;
    /**
     * Left rect separator
     */
    private View mSeparatorA;
    /**
     * Second rect separator
     */
    private View mSeparatorB;
    /**
     * Reference to last pressed action. DOWN, MOVE, UP can be interpreted differently depending on previous
     */
    private int mLastInterceptedAction;
    /**
     * First x where ACTION_DOWN occured in onInterceptTouchEvent method
     */
    private float mFirstInterceptedX;
    /**
     * When scrolling started in onInterceptTouchEvent method
     */
    private boolean mInterceptedScrolling;
    /**
     * Touch slop used to scale touch distance for scrolling
     */
    private float mTouchSlop;
    /**
     * Width (in pixels) of every adjust view
     */
    private float mAdjustViewWidth;
    /**
     * Indicates if alignment on point should be executed in scroll case
     */
    private boolean mEnableAlignment;
    /**
     * Indicates that view has been asociated with value
     */
    private boolean mValueSet;
    /**
     * Forces validation even when the field is not shown
     */
    private boolean mForceUnshownValidation;
    /**
     * Is field cacheable?
     */
    private boolean mCacheable;
    /**
     * Cipher ID for encrypted data
     */
    private String mCipherKeyId;
    /**
     * Currently running animation, it is needed to cancel this animation when new one starts
     */
    private ValueAnimator mCurrentIndicatorColorAnimation;
    /**
     * Running snap or step animation on the offset, kept so a new animation or a finger landing on
     * the indicator can cancel it instead of two writers fighting over mCurrentOffset.
     */
    private ValueAnimator mCurrentOffsetAnimation;
    /**
     * When set to true widget executes on*Action present
     */
    private boolean mHasNewUnexecutedActions;

    /**
     * A null indicator type keeps the ROUNDED default; the type cannot change later because init
     * builds only the indicator child for the chosen type.
     */
    public SeekBarWidget(Context context, AttributeSet attrs, Types.SeekBarIndicatorType indicatorType) {
        super(context, attrs);
        // When the context is the hosting activity type, the widget registers itself there as a
        // field.
        if (context instanceof EASEActivity) {
            ((EASEActivity) context).registerField(this);
        }
        if (indicatorType != null) {
            mIndicatorType = indicatorType;
        }
        init();
    }

    /**
     * The order matters: initConfig must run first because the paints, the pointer path and the
     * indicator layout params all read the dimensions and colors it loads.
     */
    private void init() {
        mMarginHelper = new MarginHelper(getContext());
        // FrameLayout skips onDraw by default, and the bar, points, labels and pointer are all
        // drawn there.
        setWillNotDraw(false);
        mDetector = new GestureDetectorCompat(getContext(), mGestureListener);
        // With long press on, a finger held still would put the detector into long-press mode,
        // after which it stops reporting scrolls, so a slow drag of the indicator would freeze.
        mDetector.setIsLongpressEnabled(false);
        initConfig();
        initPaints();
        initPaths();
        if (mIndicatorType == Types.SeekBarIndicatorType.RECTANGLE_ADJUST) {
            initRectangleAdjustIndicator();
        } else {
            initRoundedIndicator();
        }
    }

    @Override
    public String getViewId() {
        // The form identity of the widget is its view tag, which must be a String (or null) for
        // this cast to succeed.
        return (String) getTag();
    }

    @Override
    public void setManagedByAdapter(BaseAdapter adapter, ViewWidget.ManagingListViewAdapter listViewAdapter) {

    }

    /**
     * Initializes rounded indicator containing text view
     *
     */
    private void initRoundedIndicator() {
        mRoundedIndicator = new LinearLayout(getContext(), null);
        mIndicatorBg = new GradientDrawable();
        mIndicatorBg.setShape(GradientDrawable.OVAL);
        mIndicatorBg.setColor(mIndicatorColor);
        // Keeps the animated color in step with the background so the first press animation starts
        // from the color actually shown.
        mCurrentIndicatorColor = mIndicatorColor;
        mRoundedIndicator.setBackgroundDrawable(mIndicatorBg);
        mRoundedIndicator.setOrientation(LinearLayout.HORIZONTAL);
        mIndicatorText = new TextView(getContext());
        mIndicatorText.setGravity(Gravity.CENTER);
        mIndicatorText.setTextAppearance(getContext(), R.style.SEEK_BAR_INDICATOR_TEXT_APPEARANCE);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mRoundedIndicator.addView(mIndicatorText, textParams);
        // Width and height are both mRoundedIndicatorSize, so the OVAL background renders as a
        // circle.
        LayoutParams params = new LayoutParams(Math.round(mRoundedIndicatorSize),
                Math.round(mRoundedIndicatorSize));
        addView(mRoundedIndicator, params);
        // Before the first layout getHeight and getWidth are 0, so the vertical placement and the
        // first offset are applied just before the first draw; the listener removes itself so this
        // happens once.
        mRoundedIndicator.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mRoundedIndicator.getViewTreeObserver().removeOnPreDrawListener(this);
                // Stacks the circle above the bar from the bottom up: the bar center line is at
                // getHeight() - mPointRadius, then half the bar width, then the triangle height
                // (side times sqrt(3)/2), then the circle itself, pushed back down by the vertical
                // offset. Example: height 100, radius 4, bar 2, pointer 10, size 40, offset 2
                // gives 100 - 4 - 1 - 8.66 - 40 + 2 = 48.34, rounded to 48.
                mRoundedIndicator.setTranslationY(Math.round(getHeight() - mPointRadius - mBarWidth / 2f - mIndicatorPointerSize
                        * Math.sqrt(3) / 2 - mRoundedIndicatorSize + mIndicatorVerticalOffset));
                // Forced because the offset value has not changed, yet its translation was
                // computed while the width was still 0 and must be applied again now that the size
                // is known.
                setCurrentOffset(mCurrentOffset, true);
                // Snaps only when mEnableAlignment was set, which happens after a state restore or
                // an unfinished touch.
                alignIndicator();
                return true;
            }
        });
    }

    /**
     * Initializes indicator with slider view {@link SeekBarAdjustView} on left and right
     *
     */
    private void initRectangleAdjustIndicator() {
        mAdjustRectIndicator = new LinearLayout(getContext(), null);
        mIndicatorBg = new GradientDrawable();
        mIndicatorBg.setCornerRadius(mRectAdjustIndicatorCornerRadius);
        mIndicatorBg.setColor(mIndicatorColor);
        mCurrentIndicatorColor = mIndicatorColor;
        mAdjustRectIndicator.setBackgroundDrawable(mIndicatorBg);
        mAdjustRectIndicator.setOrientation(LinearLayout.HORIZONTAL);
        // The left button steps the offset to the previous point through onDecrease and the right
        // one to the next point through onIncrease; both animate rather than jump.
        SeekBarAdjustView decreaseIndicator = new SeekBarAdjustView(getContext(), null);
        decreaseIndicator.setType(SeekBarAdjustView.Type.DECREASE);
        decreaseIndicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onDecrease();
            }
        });
        LinearLayout.LayoutParams decreaseParams = new LinearLayout.LayoutParams(Math.round(mAdjustViewWidth),
                LayoutParams.MATCH_PARENT);
        mAdjustRectIndicator.addView(decreaseIndicator, decreaseParams);
        mSeparatorA = new View(getContext(), null);
        mSeparatorA.setBackgroundColor(mIndicatorContentColor);
        LinearLayout.LayoutParams separatorA = new LinearLayout.LayoutParams(mIndicatorContentSeparatorWidth,
                mIndicatorContentSeparatorHeight);
        separatorA.gravity = Gravity.CENTER_VERTICAL;
        mAdjustRectIndicator.addView(mSeparatorA, separatorA);
        mIndicatorText = new TextView(getContext());
        mIndicatorText.setGravity(Gravity.CENTER);
        mIndicatorText.setTextAppearance(getContext(), R.style.SEEK_BAR_INDICATOR_TEXT_APPEARANCE);
        // Zero width with weight 1 lets the label take all space left between the two fixed-width
        // buttons and the two separators.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        mAdjustRectIndicator.addView(mIndicatorText, textParams);
        mSeparatorB = new View(getContext(), null);
        mSeparatorB.setBackgroundColor(mIndicatorContentColor);
        LinearLayout.LayoutParams separatorB = new LinearLayout.LayoutParams(mIndicatorContentSeparatorWidth,
                mIndicatorContentSeparatorHeight);
        separatorB.gravity = Gravity.CENTER_VERTICAL;
        mAdjustRectIndicator.addView(mSeparatorB, separatorB);
        SeekBarAdjustView increaseIndicator = new SeekBarAdjustView(getContext(), null);
        increaseIndicator.setType(SeekBarAdjustView.Type.INCREASE);
        increaseIndicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onIncrease();
            }
        });
        LinearLayout.LayoutParams increaseParams = new LinearLayout.LayoutParams(Math.round(mAdjustViewWidth),
                LayoutParams.MATCH_PARENT);
        mAdjustRectIndicator.addView(increaseIndicator, increaseParams);
        LayoutParams params = new LayoutParams(Math.round(mRectAdjustIndicatorWidth),
                Math.round(mRectAdjustIndicatorHeight));
        // The rectangle is sized from resources, not from its content, so long point names are
        // limited to the space between the buttons.
        addView(mAdjustRectIndicator, params);
        mAdjustRectIndicator.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mAdjustRectIndicator.getViewTreeObserver().removeOnPreDrawListener(this);
                // Same stacking as the rounded indicator but with no vertical offset, so the
                // rectangle's bottom edge rests on the triangle's base.
                mAdjustRectIndicator.setTranslationY(Math.round(getHeight() - mPointRadius - mBarWidth / 2f - mIndicatorPointerSize
                        * Math.sqrt(3) / 2 - mRectAdjustIndicatorHeight));
                setCurrentOffset(mCurrentOffset, true);
                alignIndicator();
                return true;
            }
        });
    }

    /**
     * Read config data from resources
     */
    private void initConfig() {
        mPointRadius = getResources().getDimension(R.dimen.SEEK_BAR_POINT_RADIUS);
        mBarColor = getResources().getColor(R.color.SEEK_BAR_COLOR);
        mBarWidth = getResources().getDimension(R.dimen.SEEK_BAR_WIDTH);
        mIndicatorPointerSize = getResources().getDimension(R.dimen.SEEK_BAR_INDICATOR_POINTER_SIZE);
        mIndicatorColor = getResources().getColor(R.color.SEEK_BAR_INDICATOR_COLOR);
        mIndicatorHighlightColor = getResources().getColor(R.color.SEEK_BAR_INDICATOR_HIGHLIGHT_COLOR);
        mRectAdjustIndicatorWidth = getResources().getDimension(R.dimen.SEEK_BAR_INDICATOR_RECT_ADJUST_WIDTH);
        mRectAdjustIndicatorHeight = getResources().getDimension(R.dimen.SEEK_BAR_INDICATOR_RECT_ADJUST_HEIGHT);
        mRectAdjustIndicatorCornerRadius = getResources().getDimension(R.dimen.SEEK_BAR_INIDCATOR_RECT_ADJUST_CORNER_RADIUS);
        mRoundedIndicatorSize = getResources().getDimension(R.dimen.SEEK_BAR_INDICATOR_ROUNDED_SIZE);
        mIndicatorVerticalOffset = getResources().getDimension(R.dimen.SEEK_BAR_INDICATOR_VERTICAL_OFFSET);
        mRoundedIndicatorPointerMaxDeviation = getResources().getInteger(R.integer.SEEK_BAR_INDICATOR_ROUNDED_POINTER_MAX_DEVIATION);
        mRectAdjustIndicatorPointerMaxDeviation = getResources().getInteger(R.integer.SEEK_BAR_INDICATOR_RECT_ADJUST_POINTER_MAX_DEVIATION);
        mPointLabelTextSize = getResources().getDimension(R.dimen.SEEK_BAR_POINT_LABEL_TEXT_SIZE);
        mAdjustViewWidth = getResources().getDimension(R.dimen.SEEK_BAR_ADJUST_VIEW_WIDTH);
        mIndicatorContentSeparatorWidth = getResources().getDimensionPixelSize(
                R.dimen.SEEK_BAR_INDICATOR_CONTENT_SEPARATOR_WIDTH);
        mIndicatorContentSeparatorHeight = getResources().getDimensionPixelSize(
                R.dimen.SEEK_BAR_INDICATOR_CONTENT_SEPARATOR_HEIGHT);
        mIndicatorContentColor = getResources().getColor(R.color.SEEK_BAR_INDICATOR_CONTENT_COLOR);
        // Minimum horizontal travel, in pixels, before onInterceptTouchEvent takes a gesture away
        // from the child buttons.
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Init all paints
     */
    private void initPaints() {
        mPointPaint = new Paint();
        mPointPaint.setColor(mBarColor);
        mPointPaint.setAntiAlias(true);
        mBarPaint = new Paint();
        mBarPaint.setColor(mBarColor);
        // The bar is drawn with drawLine, so this stroke width is its thickness, centered on the
        // line through the point centers.
        mBarPaint.setStrokeWidth(mBarWidth);
        mIndicatorPointerPaint = new Paint();
        mIndicatorPointerPaint.setColor(mIndicatorColor);
        mIndicatorPointerPaint.setAntiAlias(true);
        // Fill and stroke together so the small triangle is drawn solid with its edges included.
        mIndicatorPointerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPointLabelPaint = new Paint();
        mPointLabelPaint.setTextSize(mPointLabelTextSize);
        mPointLabelPaint.setColor(mBarColor);
    }

    /**
     * Init path that will draw indicator pointer
     */
    private void initPaths() {
        // Builds an equilateral triangle pointing down: base from (-size/2, 0) to (size/2, 0) and
        // apex at (0, size * sqrt(3) / 2). With side 10 the vertices are (-5, 0), (5, 0) and (0,
        // 8.66). The drawing code translates the canvas so the base center sits under the
        // indicator.
        mIndicatorPointerPath = new Path();
        mIndicatorPointerPath.setFillType(Path.FillType.EVEN_ODD);
        mIndicatorPointerPath.moveTo(-mIndicatorPointerSize / 2, 0);
        mIndicatorPointerPath.lineTo(+mIndicatorPointerSize / 2, 0);
        mIndicatorPointerPath.lineTo(0, (float) (mIndicatorPointerSize * Math.sqrt(3) / 2));
        mIndicatorPointerPath.lineTo(-mIndicatorPointerSize / 2, 0);
        mIndicatorPointerPath.close();
    }

    /**
     * Set indicator default color
     */
    public void setIndicatorColor(String color) {
        // Color.parseColor throws IllegalArgumentException for an unrecognized string; the catch
        // keeps the previous color and skips the redraw.
        try {
            mIndicatorColor = Color.parseColor(color);
            // The background, the cached current color and the pointer paint are all reset
            // together so the circle or rectangle and its triangle never show different colors.
            mIndicatorBg.setColor(mIndicatorColor);
            mCurrentIndicatorColor = mIndicatorColor;
            mIndicatorPointerPaint.setColor(mCurrentIndicatorColor);
            invalidate();
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    /**
     * Set indicator highlight color (used while indicator is pressed)
     */
    public void setIndicatorHighlightColor(String color) {
        try {
            mIndicatorHighlightColor = Color.parseColor(color);
            invalidate();
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    /**
     * Set content color of indicator area(adjust views and separators)
     */
    public void setIndicatorContentColor(String color) {
        try {
            mIndicatorContentColor = Color.parseColor(color);
            // Separators exist only for the rectangle indicator, so they are null for the rounded
            // type.
            if (mSeparatorA != null) {
                mSeparatorA.setBackgroundColor(mIndicatorContentColor);
            }
            if (mSeparatorB != null) {
                mSeparatorB.setBackgroundColor(mIndicatorContentColor);
            }
            if (mIndicatorText != null) {
                // Only the text and separators change here; the arrow views inside the adjust
                // buttons are not touched.
                mIndicatorText.setTextColor(mIndicatorContentColor);
            }
            invalidate();
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    /**
     * Set color of seek bar, points and labels
     */
    public void setBarColor(String color) {
        try {
            mBarColor = Color.parseColor(color);
            // Points, labels and the bar all share one color. The label paint's alpha is rewritten
            // on every draw, so it does not keep the full opacity set here.
            mPointPaint.setColor(mBarColor);
            mPointLabelPaint.setColor(mBarColor);
            mBarPaint.setColor(mBarColor);
            invalidate();
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    public void setOnSelectedActionsMap(Map<String, Action> map) {
        mOnSelectedActions = map;
        // Marks the new map as pending so executeNewActions schedules it once the view is
        // attached, even if the offset never moves.
        mHasNewUnexecutedActions = true;
    }

    public void setOnNotSelectedActionsMap(Map<String, Action> map) {
        mOnNotSelectedActions = map;
        mHasNewUnexecutedActions = true;
    }

    /**
     * Runs the not-selected actions before the selected one, the same order used everywhere else
     * in the widget.
     */
    private void executeNewActions() {
        if (mHasNewUnexecutedActions) {
            executeOnNotSelectedAction();
            executeOnSelectedAction();
        }
    }

    /**
     * Schedules the action mapped to the value of the selected point
     */
    private void executeOnSelectedAction() {
        // Needs both the point list and the choice data. The index found in mPoints is used
        // directly in mChoiceData because setChoiceData builds one point per choice in the same
        // order.
        if (mOnSelectedActions != null && mPoints != null && mChoiceData != null) {
            // The pending flag is cleared before looking up an action, so a map without an entry
            // for the current value still counts as executed.
            mHasNewUnexecutedActions = false;
            int closestPointIndex = findClosestPointIndex(mCurrentOffset);
            String pointValue = mChoiceData[closestPointIndex].getValue();
            Action action = mOnSelectedActions.get(pointValue);
            if (action != null) {
                // The action is not run here; it is handed to the host, found by unwrapping the
                // view's context, to run after the screen is built. Hosts that do not implement
                // the adapter interface get nothing.
                Context context = getBaseContext();
                if (context instanceof IDisplayableActivityAdapter) {
                    IDisplayableActivityAdapter adapter = (IDisplayableActivityAdapter) context;
                    adapter.scheduleActionAfterBuild(action);
                }
            }
        }
    }

    /**
     * Schedules the actions mapped to values other than the selected one
     */
    private void executeOnNotSelectedAction() {
        // Every map key other than the current value gets its action scheduled. Example: with
        // values A, B and C and B selected, the actions stored under A and C are scheduled and B's
        // is skipped.
        if (mOnNotSelectedActions != null && mPoints != null && mChoiceData != null) {
            mHasNewUnexecutedActions = false;
            int closestPointIndex = findClosestPointIndex(mCurrentOffset);
            String pointValue = mChoiceData[closestPointIndex].getValue();
            for (String key : mOnNotSelectedActions.keySet()) {
                // A choice with a null value schedules no not-selected actions at all.
                if (pointValue != null && !pointValue.equals(key)) {
                    Action action = mOnNotSelectedActions.get(key);
                    if (action != null) {
                        Context context = getBaseContext();
                        if (context instanceof IDisplayableActivityAdapter) {
                            IDisplayableActivityAdapter ac = (IDisplayableActivityAdapter) context;
                            ac.scheduleActionAfterBuild(action);
                        }
                    }
                }
            }
        }
    }

    /**
     * Points are rebuilt only for two or more choices, since one point would divide by zero in the
     * spacing. With fewer, the choice data is still replaced but the point list and visibility
     * stay as they were.
     */
    public void setChoiceData(ChoiceData[] choiceData) {
        this.mChoiceData = choiceData;
        if (choiceData != null && choiceData.length >= 2) {
            mPoints = new ArrayList<>();
            for (int i = 0; i < choiceData.length; i++) {
                // Spacing is i / (n - 1), so the first point is always at 0 and the last at 1.
                // Example: 5 choices give offsets 0, 0.25, 0.5, 0.75 and 1.
                mPoints.add(new SeekBarPoint(i * (1 / (float) (choiceData.length - 1)), choiceData[i].getLabel()));
            }
            setVisibility(VISIBLE);
        }
        invalidate();
    }

    public void setShowLimitsOnly(boolean showLimitsOnly) {
        this.mShowLimitsOnly = showLimitsOnly;
        invalidate();
    }

    /**
     * Moves indicator to the next point
     */
    private void onIncrease() {
        // Steps from the closest point, not from the raw offset. Example with 5 points: an offset
        // of 0.6 is closest to 0.5 (index 2), so the target becomes 0.75. At the last point
        // nothing happens.
        if (mPoints != null) {
            int closestPointIndex = findClosestPointIndex(mCurrentOffset);
            int newIndex = closestPointIndex + 1;
            if (newIndex < mPoints.size()) {
                startNewOffsetAnimation(mPoints.get(newIndex).mOffset);
            }
        }
    }

    /**
     * Moves indicator to the previous point
     */
    private void onDecrease() {
        if (mPoints != null) {
            int closestPointIndex = findClosestPointIndex(mCurrentOffset);
            int newIndex = closestPointIndex - 1;
            // At the first point the new index is -1, so the lower bound check turns the tap into
            // a no-op.
            if (newIndex < mPoints.size() && newIndex >= 0) {
                startNewOffsetAnimation(mPoints.get(newIndex).mOffset);
            }
        }
    }

    private void setIndicatorPressed(boolean indicatorPressed) {
        // Runs only on a real change, so the repeated calls from onScroll do not restart the
        // animation on every move.
        if (indicatorPressed != mIndicatorPressed) {
            mIndicatorPressed = indicatorPressed;
            if (mCurrentIndicatorColorAnimation != null) {
                // Cancelling first stops an older press or release animation from writing colors
                // at the same time as the new one.
                mCurrentIndicatorColorAnimation.cancel();
            }
            if (mIndicatorPressed) {
                // With a single target value the ObjectAnimator reads its start from
                // getCurrentIndicatorColor. The "currentIndicatorColor" name must match the public
                // getter and setter. ArgbEvaluator blends each color channel separately instead of
                // the packed int, which would give meaningless colors in between.
                mCurrentIndicatorColorAnimation = ObjectAnimator.ofInt(this, "currentIndicatorColor", mIndicatorHighlightColor);
                mCurrentIndicatorColorAnimation.setEvaluator(new ArgbEvaluator());
                mCurrentIndicatorColorAnimation.start();
            } else {
                mCurrentIndicatorColorAnimation = ObjectAnimator.ofInt(this, "currentIndicatorColor", mIndicatorColor);
                mCurrentIndicatorColorAnimation.setEvaluator(new ArgbEvaluator());
                mCurrentIndicatorColorAnimation.start();
            }
        }
    }

    /**
     * Public so the ObjectAnimator can reach it by reflection under the property name
     * "currentIndicatorColor".
     */
    public void setCurrentIndicatorColor(int currentIndicatorColor) {
        this.mCurrentIndicatorColor = currentIndicatorColor;
        mIndicatorBg.setColor(currentIndicatorColor);
        mIndicatorPointerPaint.setColor(mCurrentIndicatorColor);
        invalidate();
    }

    public int getCurrentIndicatorColor() {
        return mCurrentIndicatorColor;
    }

    /**
     * Moves offset by the scrolled distance
     */
    private void moveOffsetByScroll(float distanceX) {
        // The detector reports distanceX as previous x minus current x, so it is subtracted, and
        // it is divided by the indicator's travel range to become an offset change. Example: width
        // 400 and a rectangle 80 wide give a range of 320, so a 32 px drag to the right (distanceX
        // = -32) adds 0.1.
        if (mIndicatorType == Types.SeekBarIndicatorType.RECTANGLE_ADJUST) {
            setCurrentOffset(mCurrentOffset - distanceX / (getWidth() - mRectAdjustIndicatorWidth), false);
        } else {
            setCurrentOffset(mCurrentOffset - distanceX / (getWidth() - mRoundedIndicatorSize), false);
        }
    }

    /**
     * Set current offset, also used as property by the offset animation
     */
    public void setCurrentOffset(float currentOffset) {
        setCurrentOffset(currentOffset, false);
    }

    public float getCurrentOffset() {
        return mCurrentOffset;
    }

    /**
     * Clamps offset to 0-1 and applies it, force applies it even if it has not changed
     */
    private void setCurrentOffset(float currentOffset, boolean force) {
        // Clamping here covers drags past either end, animation overshoot and restored values, so
        // mCurrentOffset always stays within 0 to 1.
        if (currentOffset < 0) {
            currentOffset = 0;
        } else if (currentOffset > 1) {
            currentOffset = 1;
        }
        // Unforced calls with an unchanged value skip the layout and redraw work. Forced calls are
        // needed when the width has changed but the value has not.
        if (force || currentOffset != mCurrentOffset) {
            mCurrentOffset = currentOffset;
            if (mIndicatorType == Types.SeekBarIndicatorType.RECTANGLE_ADJUST) {
                applyOffsetForRectAdjustIndicator();
            } else {
                applyOffsetForRoundedIndicator();
            }
            // Runs on every animation frame, so an animation that passes over several points
            // schedules the actions of each point it crosses.
            applyOffsetForIndicatorText();
            invalidate();
        }
    }

    /**
     * Start default animation for new offset
     */
    private void startNewOffsetAnimation(float targetOffset) {
        if (mCurrentOffsetAnimation != null) {
            mCurrentOffsetAnimation.cancel();
        }
        // Only the target is given, so the animation starts from getCurrentOffset and uses the
        // default duration and interpolator.
        mCurrentOffsetAnimation = ObjectAnimator.ofFloat(this, "currentOffset", targetOffset);
        mCurrentOffsetAnimation.start();
    }

    /**
     * Cancel current offset animation
     */
    private void cancelOffsetAnimation() {
        if (mCurrentOffsetAnimation != null) {
            mCurrentOffsetAnimation.cancel();
        }
    }

    /**
     * Moves translation for indicator to new currentOffset
     */
    private void applyOffsetForRectAdjustIndicator() {
        // Maps 0 to 1 onto the view width minus the rectangle width, so at 1 the rectangle's right
        // edge meets the view's right edge. Example: width 400, rectangle 120, offset 0.5 gives
        // 140.
        mAdjustRectIndicator.setTranslationX(mCurrentOffset * (getWidth() - mRectAdjustIndicatorWidth));
    }

    /**
     * Moves translation for indicator to new currentOffset
     */
    private void applyOffsetForRoundedIndicator() {
        // Centers the circle over the point position, adding mPointRadius because points are drawn
        // on a canvas shifted by that much, then clamps it inside the view. Example: width 400,
        // radius 4, size 40, offset 0 gives 0 - 20 + 4 = -16, clamped to 0.
        float translationX = mCurrentOffset * getBarWidth() - mRoundedIndicatorSize / 2f + mPointRadius;
        if (translationX < 0) {
            translationX = 0;
        }
        if (translationX + mRoundedIndicatorSize > getWidth()) {
            translationX = getWidth() - mRoundedIndicatorSize;
        }
        mRoundedIndicator.setTranslationX(translationX);
    }

    /**
     * Applies offset to indicator text
     */
    private void applyOffsetForIndicatorText() {
        SeekBarPoint nearestPoint = findClosestPoint(mCurrentOffset);
        if (nearestPoint != null) {
            // Actions are scheduled only when the closest point changes. Because
            // mLastClosestPointForText starts as null, the first offset applied after points exist
            // always schedules them.
            if (nearestPoint != mLastClosestPointForText) {
                executeOnNotSelectedAction();
                executeOnSelectedAction();
            }
            mLastClosestPointForText = nearestPoint;
            mIndicatorText.setText(nearestPoint.mName);
        }
    }

    /**
     * Searches the point closest to given offset
     *
     * @param offset offset from which we measure distance
     * @return point from array that is closest to offset
     */
    private SeekBarPoint findClosestPoint(float offset) {
        // Linear scan with a strict less-than, so on a tie the earlier point wins. Example with 5
        // points: offset 0.125 is equally far from 0 and 0.25, so the point at 0 is returned.
        // Returns null when there are no points.
        SeekBarPoint closestPoint = null;
        if (mPoints != null) {
            float currentMinDistance = Float.POSITIVE_INFINITY;
            float distance;
            for (int i = 0; i < mPoints.size(); i++) {
                if ((distance = Math.abs(offset - mPoints.get(i).mOffset)) < currentMinDistance) {
                    currentMinDistance = distance;
                    closestPoint = mPoints.get(i);
                }
            }
        }
        return closestPoint;
    }

    /**
     * Same search as findClosestPoint but returns the index, or -1 without points; the two must
     * stay in step so the label and the stored value always agree.
     */
    private int findClosestPointIndex(float offset) {
        int closestPointIndex = -1;
        if (mPoints != null) {
            float currentMinDistance = Float.POSITIVE_INFINITY;
            float distance;
            for (int i = 0; i < mPoints.size(); i++) {
                if ((distance = Math.abs(offset - mPoints.get(i).mOffset)) < currentMinDistance) {
                    currentMinDistance = distance;
                    closestPointIndex = i;
                }
            }
        }
        return closestPointIndex;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Each new layout params object gets the helper's margins applied, so margins set earlier
        // are not lost when the parent assigns new params.
        mMarginHelper.applyMargins(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Actions set before the view was attached run here, once it can reach its host context.
        executeNewActions();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // desired width is twice the indicator width
        float desiredWidth = 2 * (mIndicatorType == Types.SeekBarIndicatorType.RECTANGLE_ADJUST ? mRectAdjustIndicatorWidth
                : mRoundedIndicatorSize);
        // calculate height by adding points, bar, pointer and indicator sizes
        float desiredHeight = (float) (mPointRadius + mBarWidth / 2f + mIndicatorPointerSize * Math.sqrt(3) / 2f)
                + (mIndicatorType == Types.SeekBarIndicatorType.RECTANGLE_ADJUST ? mRectAdjustIndicatorHeight : mRoundedIndicatorSize);
        // calculate final sizes based on view layout params
        int finalWidth = resolveSize(Math.round(desiredWidth), widthMeasureSpec);
        int finalHeight = resolveSize(Math.round(desiredHeight), heightMeasureSpec);
        setMeasuredDimension(finalWidth, finalHeight);
        // iterate measure on children
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The parent's state is nested inside the bundle under its own key so
        // onRestoreInstanceState can hand it back unchanged.
        Bundle state = new Bundle();
        state.putFloat("currentOffset", mCurrentOffset);
        state.putParcelable("parentInstance", super.onSaveInstanceState());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // A missing key returns 0, which puts the indicator on the first point.
            mCurrentOffset = bundle.getFloat("currentOffset");
            super.onRestoreInstanceState(bundle.getParcelable("parentInstance"));
        } else {
            super.onRestoreInstanceState(state);
        }
        // Forces a snap so a restored offset taken mid-drag ends on a real point.
        mEnableAlignment = true;
        setCurrentOffset(mCurrentOffset, true);
        alignIndicator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Shifts the origin by one point radius so x = 0 is the center of the first point; the bar
        // and every point then fit inside the view without clipping the end circles.
        canvas.translate(mPointRadius, 0);
        // Drawing order gives the stacking: points cover the bar, and the pointer is painted last
        // over everything drawn here.
        drawBar(canvas);
        drawPoints(canvas);
        drawPointsLabels(canvas);
        drawIndicatorPointer(canvas);
        canvas.restore();
    }

    /**
     * Detects touches on the indicator, scrolls and taps on the bar
     */
    private GestureDetectorCompat mDetector;

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Every touch sequence arms one snap, used up by alignIndicator on release.
            mEnableAlignment = true;
            if (mIndicatorType == Types.SeekBarIndicatorType.RECTANGLE_ADJUST) {
                // Hit test on the rectangle's horizontal span, from its translation to translation
                // plus width; vertical position is ignored.
                if (e.getX() >= (mCurrentOffset * (getWidth() - mRectAdjustIndicatorWidth))
                        && e.getX() <= (mCurrentOffset * (getWidth() - mRectAdjustIndicatorWidth) + mRectAdjustIndicatorWidth)) {
                    mAllowIndicatorChanges = true;
                } else {
                    mAllowIndicatorChanges = false;
                }
            } else {
                // Hit test for the circle, using the span offset times (width - size) through that
                // value plus size.
                if (e.getX() >= (mCurrentOffset * (getWidth() - mRoundedIndicatorSize))
                        && e.getX() <= (mCurrentOffset * (getWidth() - mRoundedIndicatorSize) + mRoundedIndicatorSize)) {
                    mAllowIndicatorChanges = true;
                } else {
                    mAllowIndicatorChanges = false;
                }
            }
            if (mAllowIndicatorChanges) {
                // A finger landing on the indicator takes over from any running snap or step
                // animation.
                cancelOffsetAnimation();
                // Stops a scrolling parent from taking the drag as its own scroll while the
                // indicator is being moved.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // Returning true for every down keeps the detector reporting the rest of the gesture,
            // including taps away from the indicator.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only a gesture that started on the indicator can drag it; other scrolls return false
            // and change nothing.
            if (mAllowIndicatorChanges) {
                setIndicatorPressed(true);
                moveOffsetByScroll(distanceX);
                return true;
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // mAllowShowPress is set only once events reach onTouchEvent, so a press that stays
            // with a child button does not highlight the indicator.
            if (mAllowIndicatorChanges && mAllowShowPress) {
                setIndicatorPressed(true);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Only taps within five point radii of the bottom count, which covers the bar, the
            // points and the labels. Example: radius 4 means the lowest 20 px. The tapped x
            // becomes an offset and then snaps to the closest point.
            if (event.getY() >= getHeight() - mPointRadius * 5) {
                moveToOffset(event.getX() / getWidth());
                return true;
            }
            return false;
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Saved so onTouchEvent can tell that a DOWN already went through here and was already fed
        // to the detector.
        int action = MotionEventCompat.getActionMasked(ev);
        mLastInterceptedAction = action;
        // Every event passes through the detector here, so onDown still sees the first touch even
        // when a child button takes it.
        mDetector.onTouchEvent(ev);
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mInterceptedScrolling = false;
            // A gesture that ends while the child kept it still snaps the indicator and resets the
            // press flags, because onTouchEvent may never see it.
            alignIndicator();
            setIndicatorPressed(false);
            mAllowShowPress = false;
            mAllowIndicatorChanges = false;
            return false;
        }
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mFirstInterceptedX = ev.getX();
            // The DOWN is never intercepted, so the decrease and increase buttons still receive
            // their clicks.
            return false;
        case MotionEvent.ACTION_MOVE:
            if (mInterceptedScrolling) {
                return true;
            } else {
                // Only horizontal travel is measured, from where the touch went down. Example: a
                // touch slop of 8 means a 10 px sideways move takes the gesture, and later events
                // go to onTouchEvent.
                if (Math.abs(ev.getX() - mFirstInterceptedX) > mTouchSlop) {
                    mInterceptedScrolling = true;
                    return true;
                } else {
                    return false;
                }
            }
        default:
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // Both the intercept and touch paths snap on release; alignIndicator clears its flag,
            // so the second call starts no new animation.
            alignIndicator();
            setIndicatorPressed(false);
            mAllowShowPress = false;
            mAllowIndicatorChanges = false;
            // Gives scrolling back to the parent, undoing the request made in onDown.
            getParent().requestDisallowInterceptTouchEvent(false);
        } else {
            mAllowShowPress = true;
        }
        // The DOWN was already fed to the detector during interception; feeding it again would
        // restart the gesture. Returning true still claims the sequence for this view.
        if (mLastInterceptedAction == action && action == MotionEvent.ACTION_DOWN) {
            return true;
        } else {
            return mDetector.onTouchEvent(event);
        }
    }

    /**
     * Moves offset to point most closest to x
     *
     * @param offset offset to move to (point closest to this param will be selected)
     */
    private void moveToOffset(float offset) {
        SeekBarPoint closestPoint = findClosestPoint(offset);
        if (closestPoint != null) {
            // The animation targets the point's own offset, not the raw value, so the indicator
            // always rests exactly on a point.
            startNewOffsetAnimation(closestPoint.mOffset);
        }
    }

    /**
     * Aligns indicator to closest point only if mEnableAlignment is set to true
     */
    private void alignIndicator() {
        if (mEnableAlignment) {
            // Cleared before moving, so each touch or restore causes at most one snap.
            mEnableAlignment = false;
            moveToOffset(mCurrentOffset);
        }
    }

    private void drawIndicatorPointer(Canvas canvas) {
        if (mIndicatorType == Types.SeekBarIndicatorType.RECTANGLE_ADJUST) {
            drawRectangleAdjustIndicatorPointer(canvas);
        } else {
            drawRoundedIndicatorPointer(canvas);
        }
    }

    /**
     * Draws triangle deviating during scroll to sides
     *
     * @param canvas canvas used to draw triangles
     */
    private void drawRoundedIndicatorPointer(Canvas canvas) {
        // Clamps the pointer's x to the range the circle can reach, from size/2 - r to width -
        // size/2 - r on the shifted canvas, which matches the center of the clamped circle.
        canvas.save();
        float offset = getBarWidth() * mCurrentOffset;
        if (offset < mRoundedIndicatorSize / 2f - mPointRadius) {
            offset = mRoundedIndicatorSize / 2f - mPointRadius;
        }
        if (offset > getWidth() - mRoundedIndicatorSize / 2f - mPointRadius) {
            offset = getWidth() - mRoundedIndicatorSize / 2f - mPointRadius;
        }
        canvas.translate(offset, (float) (getHeight() - mPointRadius - mBarWidth / 2f - mIndicatorPointerSize
                * Math.sqrt(3) / 2f));
        // Within half a circle of either end the pointer tilts around a pivot size/2 above its
        // base. The tilt grows from 0 to the maximum angle at the clamp limit. Example: maximum 30
        // and ratio 0.5 give 15 degrees. Positive angles turn clockwise on an Android canvas, so
        // the triangle swings left near the left end.
        if (offset < mRoundedIndicatorSize - mPointRadius) {
            float currentOffset = offset - mRoundedIndicatorSize / 2f + mPointRadius;
            float rangeOffset = mRoundedIndicatorSize / 2f;
            float rangeRatio = currentOffset / rangeOffset;
            canvas.rotate((1 - rangeRatio) * mRoundedIndicatorPointerMaxDeviation, 0, -mRoundedIndicatorSize / 2f);
        } else if (offset > getWidth() - mRoundedIndicatorSize - mPointRadius) {
            float currentOffset = offset - (getWidth() - mRoundedIndicatorSize - mPointRadius);
            float rangeOffset = mRoundedIndicatorSize / 2f;
            float rangeRatio = currentOffset / rangeOffset;
            // Mirror of the left case: the ratio grows from 0 to 1 toward the right limit and the
            // negative angle swings the triangle right.
            canvas.rotate(-rangeRatio * mRoundedIndicatorPointerMaxDeviation, 0, -mRoundedIndicatorSize / 2f);
        }
        canvas.drawPath(mIndicatorPointerPath, mIndicatorPointerPaint);
        canvas.restore();
    }

    /**
     * Draws triangle deviating during scroll to sides
     *
     * @param canvas canvas used to draw triangle
     */
    private void drawRectangleAdjustIndicatorPointer(Canvas canvas) {
        canvas.save();
        float offset = getBarWidth() * mCurrentOffset;
        // Keeps the triangle at least one corner radius from either bar end, so it stays under the
        // straight part of the rectangle's bottom edge.
        if (offset < mRectAdjustIndicatorCornerRadius) {
            offset = mRectAdjustIndicatorCornerRadius;
        }
        if (offset > getBarWidth() - mRectAdjustIndicatorCornerRadius) {
            offset = getBarWidth() - mRectAdjustIndicatorCornerRadius;
        }
        canvas.translate(offset, (float) (getHeight() - mPointRadius - mBarWidth / 2f - mIndicatorPointerSize
                * Math.sqrt(3) / 2f));
        // Inside the corner zone the ratio runs from 1 at the bar end to 0 at one corner radius.
        // Example: radius 8 and a bar x of 2 give 0.75. The triangle moves left by r * ratio / 2,
        // rises by ratio times the vertical offset and tilts by ratio times the maximum angle
        // around a pivot r above its base.
        if (getBarWidth() * mCurrentOffset < mRectAdjustIndicatorCornerRadius) {
            float rangeRatio = 1 - (getBarWidth() * mCurrentOffset) / mRectAdjustIndicatorCornerRadius;
            float rotation = rangeRatio * mRectAdjustIndicatorPointerMaxDeviation;
            canvas.translate(-mRectAdjustIndicatorCornerRadius * rangeRatio / 2f, -rangeRatio * mIndicatorVerticalOffset);
            canvas.rotate(rotation, 0, -mRectAdjustIndicatorCornerRadius);
        } else if (getBarWidth() * mCurrentOffset > getBarWidth() - mRectAdjustIndicatorCornerRadius) {
            // Mirror for the right end, using the distance from the far end; the negative ratio
            // flips the direction of the tilt and the vertical shift.
            float rangeRatioAlt = 1 - (getBarWidth() * (1 - mCurrentOffset)) / mRectAdjustIndicatorCornerRadius;
            float rangeRatio = -rangeRatioAlt;
            float rotation = rangeRatio * mRectAdjustIndicatorPointerMaxDeviation;
            canvas.translate(mRectAdjustIndicatorCornerRadius * rangeRatioAlt / 2f, rangeRatio * mIndicatorVerticalOffset);
            canvas.rotate(rotation, 0, -mRectAdjustIndicatorCornerRadius);
        }
        canvas.drawPath(mIndicatorPointerPath, mIndicatorPointerPaint);
        canvas.restore();
    }

    /**
     * Draws strike between points for choice items
     */
    private void drawBar(Canvas canvas) {
        // The line runs through the point centers, from the first point's center at 0 to the last
        // at getBarWidth.
        float y = getHeight() - mPointRadius;
        canvas.drawLine(0, y, getBarWidth(), y, mBarPaint);
    }

    /**
     * Draws points for choice items
     */
    private void drawPoints(Canvas canvas) {
        if (mPoints != null) {
            float y = getHeight() - mPointRadius;
            for (int i = 0; i < mPoints.size(); i++) {
                // Skips inner points when only the limits are shown; the first and last points are
                // always drawn.
                if (!(!mShowLimitsOnly || i == 0 || i == mPoints.size() - 1)) {
                    continue;
                }
                canvas.drawCircle(mPoints.get(i).mOffset * getBarWidth(), y, mPointRadius, mPointPaint);
            }
        }
    }

    /**
     * Draws labels for points, fading them out when they get close to the indicator
     */
    private void drawPointsLabels(Canvas canvas) {
        if (mPoints != null) {
            // Baseline sits 2.5 radii above the bottom, half a radius above the tops of the
            // points.
            float y = getHeight() - mPointRadius * 5f / 2f;
            for (int i = 0; i < mPoints.size(); i++) {
                if (!(!mShowLimitsOnly || i == 0 || i == mPoints.size() - 1)) {
                    continue;
                }
                float textWidth = mPointLabelPaint.measureText(mPoints.get(i).mName);
                float textCenterLocation = mPoints.get(i).mOffset * getBarWidth();

                float leftTextBound;
                float rightTextBound;
                // Placement tries five options in turn: centered on the point, left-aligned to the
                // point's left edge, left-aligned at its center, right-aligned to its right edge,
                // then right-aligned at its center. Example: the first point at 0 with a 30 px
                // label cannot center (-15 < 0), so it starts at -4 with radius 4, at the point's
                // left edge.
                if (textCenterLocation - textWidth / 2 >= 0
                        && textCenterLocation + textWidth / 2 <= getBarWidth()) { // check if text can be centered
                    leftTextBound = textCenterLocation - textWidth / 2;
                    rightTextBound = textCenterLocation + textWidth / 2;
                    mPointLabelPaint.setTextAlign(Paint.Align.CENTER);
                } else if (textCenterLocation + textWidth - mPointRadius <= getBarWidth()
                        && textCenterLocation + textWidth - mPointRadius >= 0) { // check if text can be left aligned to point edge
                    leftTextBound = textCenterLocation - mPointRadius;
                    rightTextBound = leftTextBound + textWidth;
                    // From here textCenterLocation holds the x anchor for the chosen alignment,
                    // not the center of the text.
                    textCenterLocation = leftTextBound;
                    mPointLabelPaint.setTextAlign(Paint.Align.LEFT);
                } else if (textCenterLocation + textWidth <= getBarWidth()) { // check if text can be left aligned to point center
                    leftTextBound = textCenterLocation;
                    rightTextBound = textCenterLocation + textWidth;
                    mPointLabelPaint.setTextAlign(Paint.Align.LEFT);
                } else if (mPointRadius + textCenterLocation - textWidth <= getBarWidth()
                        && textCenterLocation + mPointRadius - textWidth >= 0) { // check if text can be right aligned to point edge
                    rightTextBound = textCenterLocation + mPointRadius;
                    leftTextBound = rightTextBound - textWidth;
                    textCenterLocation = rightTextBound;
                    mPointLabelPaint.setTextAlign(Paint.Align.RIGHT);
                } else { // right aligned to point center - no alternatives left
                    leftTextBound = textCenterLocation - textWidth;
                    rightTextBound = textCenterLocation;
                    mPointLabelPaint.setTextAlign(Paint.Align.RIGHT);
                }

                float leftIndicatorBound;
                float rightIndicatorBound;
                // Indicator bounds on the shifted canvas: the rectangle's translation minus r, and
                // for the circle the unclamped center plus or minus half its size.
                if (mIndicatorType == Types.SeekBarIndicatorType.RECTANGLE_ADJUST) {
                    leftIndicatorBound = mCurrentOffset * (getWidth() - mRectAdjustIndicatorWidth) - mPointRadius;
                    rightIndicatorBound = leftIndicatorBound + mRectAdjustIndicatorWidth;
                } else {
                    leftIndicatorBound = mCurrentOffset * getBarWidth() - mRoundedIndicatorSize / 2f;
                    rightIndicatorBound = leftIndicatorBound + mRoundedIndicatorSize;
                }

                float overlapping = 0;

                // Any intersection, including the label lying fully under the indicator, counts as
                // zero distance and makes the label invisible.
                if ((leftIndicatorBound >= leftTextBound && leftIndicatorBound <= rightTextBound)
                        || (rightIndicatorBound >= leftTextBound && rightIndicatorBound <= rightTextBound)
                        || (leftTextBound >= leftIndicatorBound && rightTextBound <= rightIndicatorBound)) {
                    overlapping = 0;
                } else {
                    // Otherwise the distance is the smaller gap between the facing edges of the
                    // label and the indicator.
                    overlapping = Math.min(Math.abs(rightIndicatorBound - leftTextBound), Math.abs(leftIndicatorBound
                            - rightTextBound));
                }

                int alpha = 255;
                // Fades linearly while the gap is under half the label width. Example: a 40 px
                // label 10 px away gets alpha 10 * 2 / 40 * 255, truncated to 127.
                if (overlapping < textWidth / 2) {
                    alpha = (int) ((overlapping * 2) / textWidth * 255f);
                }

                // Keeps the RGB bits and replaces the alpha byte, so each label gets its own alpha
                // instead of building on the previous label's fade.
                mPointLabelPaint.setColor((mPointLabelPaint.getColor() & 0x00FFFFFF) | (alpha << 24));
                canvas.drawText(mPoints.get(i).mName, textCenterLocation, y, mPointLabelPaint);
            }
        }
    }

    private float getBarWidth() {
        // One point diameter is removed because the canvas is shifted by r and the last point
        // needs r to its right. Example: width 400 with radius 4 gives 392.
        return getWidth() - mPointRadius * 2f;
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        // Negative values leave the stored margin for that side unchanged, so callers can set just
        // some sides.
        if (left >= 0) {
            mMarginHelper.setLeftMarginValue(left);
        }
        if (right >= 0) {
            mMarginHelper.setRightMarginValue(right);
        }
        if (top >= 0) {
            mMarginHelper.setTopMarginValue(top);
        }
        if (bottom >= 0) {
            mMarginHelper.setBottomMarginValue(bottom);
        }
    }

    @Override
    public void setOptional(boolean optional) {
    }

    @Override
    public void setDisableBottomMargin(boolean disabled) {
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

    @Override
    public boolean isOptional() {
        // Always reports the field as required in the value descriptions built by
        // fillFieldsValuesDescription.
        return false;
    }

    @Override
    public void setCacheable(boolean cacheable) {
        mCacheable = cacheable;

    }

    @Override
    public boolean isCacheable() {
        return mCacheable;
    }

    public boolean isValueSet() {
        // Becomes true only when setValue matches a choice; nothing here resets it.
        return mValueSet;
    }

    @Override
    public void setValue(String value) {
        // Null or empty values, values without a matching choice, and calls before setChoiceData
        // leave the offset untouched. The match index selects the point because points and choices
        // share order.
        if (!TextUtils.isEmpty(value) && mPoints != null && mChoiceData != null) {
            for (int i = 0; i < mChoiceData.length; i++) {
                if (value.equals(mChoiceData[i].getValue())) {
                    mValueSet = true;
                    // Forced so the indicator moves even when the offset is unchanged.
                    setCurrentOffset(mPoints.get(i).mOffset, true);
                    // applyOffsetForIndicatorText only schedules actions when the closest point
                    // changes, so these calls also schedule them when the value selects the point
                    // already shown.
                    executeOnNotSelectedAction();
                    executeOnSelectedAction();
                    break;
                }
            }
        }
    }

    @Override
    public void setCipherKeyId(String cipherKeyId) {
        mCipherKeyId = cipherKeyId;
    }

    @Override
    public boolean needsEncryption() {
        // A value is marked for encryption exactly when a cipher key id has been set.
        return mCipherKeyId != null;
    }

    @Override
    public String getCipherKeyId() {
        return mCipherKeyId;
    }

    @Override
    public String getValue() {
        if (mPoints != null && mChoiceData != null) {
            int closestPointIndex = findClosestPointIndex(mCurrentOffset);
            // The closest point to the current offset decides the value, so a value read mid-drag
            // reports the nearest point.
            String pointValue = mChoiceData[closestPointIndex].getValue();
            // Reading the value also writes it to the form cache under the view tag when the field
            // is cacheable, so each read refreshes the cache.
            if (isCacheable()) {
                FormFieldCacheManager.getInstance(getBaseContext()).setValue((String) getTag(), pointValue);
            }
            return pointValue;
        }
        return null;
    }

    @Override
    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> valuesDescriptions) {

        // getValue runs here too, so building the description also updates the cache for cacheable
        // fields.
        FormFieldValueDescription valueDesc = new FormFieldValueDescription(isOptional(), isShown(), needsEncryption(),
                getValue(), getCipherKeyId(), isForceUnshownValidation());
        // Descriptions are keyed by the view tag, so two widgets sharing a tag overwrite each
        // other.
        valuesDescriptions.put((String) getTag(), valueDesc);
    }

    @Override
    public String getName() {
        return null;
    }

    protected Context getBaseContext() {
        Context ctx = getContext();
        // The Activity check must come first because an Activity is itself a ContextWrapper and
        // would otherwise be unwrapped. Any other wrapper is unwrapped by exactly one level.
        if (ctx instanceof Activity) {
            return ctx;
        } else if (ctx instanceof ContextWrapper) {
            return (((ContextWrapper) ctx).getBaseContext());
        }
        return ctx;
    }

    @Override
    public boolean isForceUnshownValidation() {
        return mForceUnshownValidation;
    }

    @Override
    public void setForceUnshownValidation(boolean force) {
        mForceUnshownValidation = force;
    }
}
