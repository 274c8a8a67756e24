/*
 * Builds the Android view for barcode scanner layout entries. onResolveWidgetLayout handles only
 * BarcodeScannerView and returns null for anything else. resolveBarcodeScannerView creates a
 * BarcodeScannerWidget and runs it through the inherited id, background, layout-parameter, margin
 * and visibility steps.
 */
package com.evtevex.zxing;

import android.view.View;
import android.view.ViewGroup;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.BarcodeScannerView;
import com.garlaro.android.ease.data.layout.LayoutResolver;

public class ZxingLayoutResolver extends LayoutResolver{

    public ZxingLayoutResolver(EASEActivity activity) {
        super(activity);
    }

    @Override
    protected View onResolveWidgetLayout(WidgetLayout widgetLayout, int keyboardType, boolean hideActionBar,
                                         boolean isInteractiveScreen, Types.UIGeneration uiGeneration) {

        if (widgetLayout instanceof BarcodeScannerView) {
            // The hideActionBar flag is passed into the parameter named isLabelSpecified, and from
            // there to generateLayoutParams.
            return resolveBarcodeScannerView((BarcodeScannerView) widgetLayout, keyboardType, hideActionBar, isInteractiveScreen);
        }

        return null;
    }

    private View resolveBarcodeScannerView(BarcodeScannerView widgetLayout, int keyboardType, boolean isLabelSpecified, boolean isInteractiveScreen) {
        BarcodeScannerWidget v = new BarcodeScannerWidget(getContext(), widgetLayout);

        // Every scanner layout gets the fixed id code_scanner before resolveViewId receives that
        // layout.
        widgetLayout.setId("code_scanner");

        resolveViewId(v, widgetLayout);
        resolveViewBackground(v, widgetLayout);

        // layout params
        ViewGroup.LayoutParams lp = generateLayoutParams(widgetLayout, keyboardType, isLabelSpecified, isInteractiveScreen);
        // Layout params are set before resolveMargins runs; the widget's setLayoutParams override
        // applies its margin helper at this point.
        v.setLayoutParams(lp);

        resolveMargins(widgetLayout, v);
        resolveDisabledMargins(v, widgetLayout.getDisabledMargins());

        resolveVisibility(widgetLayout, v);

        return v;
    }
}
