/*
 * Holds the address of a web page widget, which Jackson fills from the layout's "url" property.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;

/**
 * A web page; the model of WebViewWidget.
 */
public class WebViewView extends WidgetLayout {

    @JsonProperty("url")
    private String mUrl;

    public String getUrl() {
        return mUrl;
    }
}
