/*
 * Wraps an ImageStreamView below a label and exposes it as a form field whose value is the stream
 * position. The constructor registers the widget with an EASEActivity and adds a hidden label.
 * setItems later creates the stream view and an adapter, and installs a listener that runs an
 * item's click action on selection. When the centered item changes, the listener updates the label
 * and runs that item's centered action. The value is read and written as the position converted to
 * and from a string, and fillFieldsValuesDescription reports it keyed by the view tag.
 */
package com.garlaro.android.ease.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.ImageStreamItem;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.net.ImageLoader;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;
import com.garlaro.cnl.android.ui.imagestream.ImageStreamView;
import com.evtevex.beta.R;

import java.util.Map;

public class ImageStreamWidget extends LinearLayout implements ViewWidget, FormFieldWidget
{
    private ImageStreamView mImageStreamView;
    private ImageLoader mImageLoader;
    private TextDisplay mLabelText;
    private Context mContext;
    private boolean mCacheable;
    private MarginHelper mMarginHelper;
    /**
     * A non-null key id is what makes needsEncryption return true.
     */
    private String mCipherKeyId;
    private boolean mForceUnshownValidation;

    public ImageStreamWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Kept so setItems can read resources through it.
        this.mContext = context;

        // Registration happens before any other field is set, so the activity receives the widget
        // while it is still being constructed.
        if (context instanceof EASEActivity)
        {
            EASEActivity myContext = (EASEActivity) context;
            myContext.registerField(this);
        }

        mMarginHelper = new MarginHelper(context);

        if (context instanceof EASEActivity)
        {
            mImageLoader = ((EASEActivity) context).getImageLoader();
        }

        setOrientation(VERTICAL);

        // The label starts as GONE and setItems shows it only if some item has a non-empty label.
        // It is kept to one ellipsized, centered line without top or bottom margins.
        mLabelText = new TextDisplay(context, null, false);
        mLabelText.setDisableBottomMargin(true);
        mLabelText.setDisableTopMargin(true);
        mLabelText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mLabelText.setSingleLine(true);
        mLabelText.setEllipsize(TextUtils.TruncateAt.END);
        mLabelText.setGravity(Gravity.CENTER_HORIZONTAL);
        mLabelText.setVisibility(GONE);
        addView(mLabelText);
    }

    public TextDisplay getTextDisplay()
    {
        return mLabelText;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);
        mMarginHelper.applyMargins(this);
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom)
    {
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
    public String getViewId()
    {
        return (String) getTag();
    }

    public void setItems(final ImageStreamItem[] items, final float scale)
    {
        // Each call creates a new stream view and appends it below the label. The scale goes to
        // the view's constructor, and z-order comes from a boolean resource.
        mImageStreamView = new ImageStreamView(getContext(), scale);
        mImageStreamView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mImageStreamView.setId(R.id.image_stream_view);
        mImageStreamView.setZOrderOnTop(mContext.getResources().getBoolean(R.bool.IMAGE_STREAM_WIDGET_SET_Z_ORDER_ON_TOP));
        addView(mImageStreamView);

        // A null array leaves the new stream view with no adapter and no listener.
        if (items != null)
        {
            // Stops at the first labeled item. For example, for [null, item with "", item with
            // "A"] the label becomes visible at index 2.
            for (int i = 0; i < items.length; i++)
            {
                ImageStreamItem item = items[i];
                if (item != null && !TextUtils.isEmpty(item.getLabel()))
                {
                    mLabelText.setVisibility(VISIBLE);
                    break;
                }
            }

            ImageStreamAdapter imageStreamAdapter = new ImageStreamAdapter(getContext(), items, mImageLoader);
            mImageStreamView.setAdapter(imageStreamAdapter);

            mImageStreamView.setImageStreamListener(new ImageStreamView.ImageStreamListener()
            {
                @Override
                public void onImageItemSelected(int position)
                {
                    // The position is reduced modulo the item count, so position 7 with 3 items
                    // selects index 1. Actions run only when the base context is an EASEActivity.
                    Context context = getBaseContext();

                    if (items != null && context instanceof EASEActivity)
                    {
                        EASEActivity myActivity = (EASEActivity) context;
                        ImageStreamItem item = items[position % items.length];
                        if (item != null)
                        {
                            myActivity.executeAction(item.getOnClick());
                        }
                    }
                }

                @Override
                public void onCenterItemChanged(final int position)
                {
                    // View.post runs the label update on the UI thread, whatever thread reports
                    // the change.
                    mLabelText.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Guards the modulo below against an empty array.
                            if (items.length > 0)
                            {
                                ImageStreamItem centeredItem = items[position % items.length];

                                if (centeredItem != null)
                                {
                                    mLabelText.setText(centeredItem.getLabel());

                                    Context context = getBaseContext();

                                    if (centeredItem.getOnItemCenteredAction() != null && context instanceof EASEActivity)
                                    {
                                        EASEActivity myActivity = (EASEActivity) context;
                                        myActivity.executeAction(centeredItem.getOnItemCenteredAction());
                                    }
                                }
                                else
                                {
                                    // A null item clears the label instead of leaving the previous
                                    // text.
                                    mLabelText.setText(null);
                                }
                            }
                        }
                    });
                }
            });

            // Sets the first item's label up front, so the label has text before any center change
            // is reported.
            if (items.length > 0)
            {
                ImageStreamItem firstItem = items[0];

                if (firstItem != null)
                {
                    mLabelText.setText(firstItem.getLabel());
                }
            }

        }
    }

    public void setPosition(String position)
    {
        // Before setItems there is no view and the call does nothing. A non-numeric string is
        // ignored, so "3" moves to position 3 and "abc" changes nothing.
        try
        {
            if (mImageStreamView != null)
            {
                int value = Integer.valueOf(position);
                mImageStreamView.setPosition(value);
            }
        }
        catch (NumberFormatException e)
        {
        }
    }

    @Override
    public void setValue(String value)
    {
        setPosition(value);
    }

    @Override
    public void setCacheable(boolean cacheable)
    {
        this.mCacheable = cacheable;
    }

    @Override
    public boolean isCacheable()
    {
        return mCacheable;
    }

    @Override
    public String getValue()
    {
        // Returns null until setItems has created the stream view.
        return (mImageStreamView != null) ? String.valueOf(mImageStreamView.getPosition()) : null;
    }

    @Override
    public void setCipherKeyId(String cipherKeyId)
    {
        mCipherKeyId = cipherKeyId;
    }

    @Override
    public boolean needsEncryption()
    {
        return mCipherKeyId != null;
    }

    @Override
    public String getCipherKeyId()
    {
        return mCipherKeyId;
    }

    @Override
    public String getName()
    {
        // No name is reported, and the field is never optional because setOptional ignores its
        // argument.
        return null;
    }

    @Override
    public void setOptional(boolean optional)
    {
    }

    @Override
    public boolean isOptional()
    {
        return false;
    }

    @Override
    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> fieldsValuesDescription)
    {
        // Snapshot of the field's flags, visibility, value and key id, stored under the view tag,
        // the same key getViewId returns.
        FormFieldValueDescription value = new FormFieldValueDescription(isOptional(), isShown(), needsEncryption(), getValue(), getCipherKeyId(), isForceUnshownValidation());
        fieldsValuesDescription.put((String) getTag(), value);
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
        // Returns an Activity context directly and otherwise unwraps a single ContextWrapper
        // level.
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
    public boolean isForceUnshownValidation()
    {
        return mForceUnshownValidation;
    }

    @Override
    public void setForceUnshownValidation(boolean forceUnshownValidation)
    {
        this.mForceUnshownValidation = forceUnshownValidation;
    }

    @Override
    public void setManagedByAdapter(BaseAdapter origAdapter, ManagingListViewAdapter managingAdapter)
    {
    }

}
