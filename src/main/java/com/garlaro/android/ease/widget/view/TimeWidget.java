/*
 * A time-of-day form field that holds an hour and a minute, both -1 while unset. The constructor
 * builds the subclass layout, shows the placeholder and registers the field with an EASEActivity
 * context. A time arrives either from setValue, which parses a string, or from the picker opened
 * by showTimeChangeDialog. Both paths go through setTime, which stores the time and refreshes the
 * display with the formatted value. fillFieldsValuesDescription reports that value with its
 * optional, shown and encryption flags under the view's tag.
 */
package com.garlaro.android.ease.widget.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * A time of day form field; its value is "HH:mm" (24 h), null until a time is set. Subclasses
 * build the look of one UI generation in onCreateLayout and show the time in updateDisplay.
 */
public abstract class TimeWidget extends LinearLayout implements ViewWidget, FormFieldWidget {

    /** Shown while no time is set. */
    static final String NO_TIME_TEXT = "--:--";

    private final MarginHelper mMarginHelper;
    /**
     * -1 means no time is set. setTime is the only method that changes mHour and mMinute, and it
     * sets both together, so checking mHour alone tells whether a time exists.
     */
    private int mHour = -1;
    private int mMinute = -1;
    private boolean mCacheable;
    private boolean mOptional;
    /**
     * A non-null id marks the value as needing encryption, as needsEncryption reports.
     */
    private String mCipherKeyId;

    public TimeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // getUIGeneration, onCreateLayout and updateDisplay run from this constructor before any
        // subclass field initialisers. Subclass implementations therefore cannot rely on their own
        // fields here.
        mMarginHelper = new MarginHelper(context, getUIGeneration());
        onCreateLayout(LayoutInflater.from(context));
        updateDisplay(NO_TIME_TEXT);
        // The field is registered only when the context itself is an EASEActivity.
        if (context instanceof EASEActivity) {
            ((EASEActivity) context).registerField(this);
        }
    }

    protected abstract Types.UIGeneration getUIGeneration();

    protected abstract void onCreateLayout(LayoutInflater inflater);

    protected abstract void updateDisplay(CharSequence timeText);

    public abstract void setLabel(CharSequence text);

    /** Opens the time dialog at the current value (now when unset); a chosen time becomes the value. */
    protected void showTimeChangeDialog() {
        // The current time is read only to seed the dialog when no time is set yet.
        Calendar now = Calendar.getInstance();
        // The final true argument opens a 24-hour picker, which matches the HH:mm value.
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                setTime(hourOfDay, minute);
            }
        }, mHour >= 0 ? mHour : now.get(Calendar.HOUR_OF_DAY), mMinute >= 0 ? mMinute : now.get(Calendar.MINUTE), true).show();
    }

    private void setTime(int hour, int minute) {
        mHour = hour;
        mMinute = minute;
        // The display receives the formatted value: hour 7, minute 5 shows "07:05".
        updateDisplay(getValue());
    }

    /** Takes "H:mm" or "HH:mm"; anything else is ignored. */
    @Override
    public void setValue(String value) {
        // The hour is 0-23 with an optional leading digit, and the minute is 00-59. "7:05" and
        // "07:05" pass, while "24:00" and "7:5" do not. A rejected or null value keeps the current
        // time.
        if (value != null && value.matches("([01]?\\d|2[0-3]):[0-5]\\d")) {
            String[] parts = value.split(":");
            setTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        }
    }

    @Override
    public String getValue() {
        // Locale.US keeps ASCII digits whatever the device locale, and zero padding turns 9:30
        // into "09:30".
        return mHour < 0 ? null : String.format(Locale.US, "%02d:%02d", mHour, mMinute);
    }

    @Override
    public String getViewId() {
        // The field id is the view's tag, which must be a String or null.
        return (String) getTag();
    }

    @Override
    public void setCacheable(boolean cacheable) {
        mCacheable = cacheable;
    }

    @Override
    public boolean isCacheable() {
        return mCacheable;
    }

    @Override
    public void setCipherKeyId(String cipherKeyId) {
        mCipherKeyId = cipherKeyId;
    }

    @Override
    public boolean needsEncryption() {
        return mCipherKeyId != null;
    }

    @Override
    public String getCipherKeyId() {
        return mCipherKeyId;
    }

    @Override
    public void setOptional(boolean optional) {
        mOptional = optional;
    }

    @Override
    public boolean isOptional() {
        return mOptional;
    }

    @Override
    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> fieldsValuesDescription) {
        // The entry is keyed by the tag id. isShown is evaluated now, so it reflects this view's
        // and its ancestors' current visibility.
        fieldsValuesDescription.put(getViewId(), new FormFieldValueDescription(isOptional(), isShown(), needsEncryption(),
                getValue(), getCipherKeyId(), isForceUnshownValidation()));
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        mMarginHelper.applyMargins(this);
    }

    @Override
    public void setManagedByAdapter(BaseAdapter adapter, ManagingListViewAdapter managedBy) {
        // The value lives in the widget itself; an adapter has nothing to restore.
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        // As in the other widgets, a negative argument keeps that side's current margin.
        if (left >= 0) mMarginHelper.setLeftMarginValue(left);
        if (right >= 0) mMarginHelper.setRightMarginValue(right);
        if (top >= 0) mMarginHelper.setTopMarginValue(top);
        if (bottom >= 0) mMarginHelper.setBottomMarginValue(bottom);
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
}
