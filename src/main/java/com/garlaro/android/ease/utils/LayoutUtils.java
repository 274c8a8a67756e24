package com.garlaro.android.ease.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextDecoration;
import com.garlaro.android.ease.widget.view.TextDisplay;

/**
 * Small helpers for building widgets.
 */
public class LayoutUtils {

    /** Keeps a long press on the view from showing a popup, such as a spinner's dropdown. */
    public static void disableLongClickPopupShow(View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /** Applies a text decoration's size (sp), colour and weight; unset parts stay as they are. */
    public static void applyTextDisplayDecoration(Context context, TextDecoration decoration, TextDisplay textDisplay) {
        if (decoration.getTextSize() > 0) {
            textDisplay.setTextSize(TypedValue.COMPLEX_UNIT_SP, decoration.getTextSize());
        }
        if (decoration.getTextColor() != null) {
            textDisplay.setTextColor(Color.parseColor(decoration.getTextColor()));
        }
        textDisplay.setTypeface(textDisplay.getTypeface(), decoration.isBold() ? Typeface.BOLD : Typeface.NORMAL);
    }
}
