package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;

/**
 * An in-screen code scanner; the model of BarcodeScannerWidget. A decoded code runs the success
 * action or, without one, opens the callback screen with the code.
 */
public class BarcodeScannerView extends WidgetLayout {

    @JsonProperty("callbackScreenId")
    private String mCallbackScreenId;

    @JsonProperty("successAction")
    private Action mSuccessAction;

    public String getCallbackScreenId() {
        return mCallbackScreenId;
    }

    public Action getSuccessAction() {
        return mSuccessAction;
    }
}
