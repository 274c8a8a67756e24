/*
 * Abstract base that Jackson turns into a concrete widget model by the "type" property; each of
 * the eight listed names maps to one subclass. It holds the settings every widget shares: id, size
 * strings, margins, visibility, background and the form-field settings (caching, optional, cipher
 * key id, forced validation and the value). Margins and DisabledMargins are nested JSON objects
 * with public fields and defaults of their own.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.BarcodeScannerView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ContainerView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ImageStreamFlipperView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ImageStreamView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.SeekBarView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextDisplayView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TimeView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.WebViewView;

/**
 * Description of one widget of a screen. The JSON "type" property names the widget; the fields
 * here are common to all of them (form-field settings are read only by the form-field widgets).
 * Sizes and margins are in dp; a size is "match", "wrap" or a number.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        // A new widget model is read only once its JSON name is listed here.
        @JsonSubTypes.Type(value = ContainerView.class, name = "container"),
        @JsonSubTypes.Type(value = TextDisplayView.class, name = "text"),
        @JsonSubTypes.Type(value = ImageStreamView.class, name = "imageStream"),
        @JsonSubTypes.Type(value = ImageStreamFlipperView.class, name = "imageStreamFlipper"),
        @JsonSubTypes.Type(value = SeekBarView.class, name = "seekBar"),
        @JsonSubTypes.Type(value = TimeView.class, name = "time"),
        @JsonSubTypes.Type(value = WebViewView.class, name = "webView"),
        @JsonSubTypes.Type(value = BarcodeScannerView.class, name = "barcodeScanner")
})
public abstract class WidgetLayout {

    /** Margins in dp; -1 leaves a side to the widget's default. */
    public static class Margins {
        /**
         * Each side starts at -1, so a side missing from the JSON stays at the default marker.
         */
        @JsonProperty("left")
        public int left = -1;
        @JsonProperty("top")
        public int top = -1;
        @JsonProperty("right")
        public int right = -1;
        @JsonProperty("bottom")
        public int bottom = -1;
    }

    /** Sides whose margin is switched off. */
    public static class DisabledMargins {
        /**
         * A side missing from the JSON stays false, so its margin stays on.
         */
        @JsonProperty("left")
        public boolean left;
        @JsonProperty("top")
        public boolean top;
        @JsonProperty("right")
        public boolean right;
        @JsonProperty("bottom")
        public boolean bottom;
    }

    @JsonProperty("id")
    private String mId;

    // Kept as text because it may be "match", "wrap" or a number of dp; turning it into a size is
    // left to the reader.
    @JsonProperty("width")
    private String mWidth;

    @JsonProperty("height")
    private String mHeight;

    // Null when the JSON has no margins object, while a present object with missing sides gives -1
    // for them.
    @JsonProperty("margins")
    private Margins mMargins;

    @JsonProperty("disabledMargins")
    private DisabledMargins mDisabledMargins;

    @JsonProperty("background")
    private String mBackground;

    // Visible unless the JSON sets false.
    @JsonProperty("visible")
    private boolean mVisible = true;

    @JsonProperty("cacheable")
    private boolean mCacheable;

    @JsonProperty("optional")
    private boolean mOptional;

    // Id of a key, the kind of id EncryptionKeyStorage.encryptValue looks up; null when the JSON
    // gives none.
    @JsonProperty("cipherKeyId")
    private String mCipherKeyId;

    @JsonProperty("forceUnshownValidation")
    private boolean mForceUnshownValidation;

    // Text of the value as the JSON gives it, null when absent.
    @JsonProperty("value")
    private String mValue;

    public String getId() {
        return mId;
    }

    // Lets the id be replaced after the model is read.
    public void setId(String id) {
        mId = id;
    }

    public String getWidth() {
        return mWidth;
    }

    public String getHeight() {
        return mHeight;
    }

    public Margins getMargins() {
        return mMargins;
    }

    public DisabledMargins getDisabledMargins() {
        return mDisabledMargins;
    }

    public String getBackground() {
        return mBackground;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public boolean isCacheable() {
        return mCacheable;
    }

    public boolean isOptional() {
        return mOptional;
    }

    public String getCipherKeyId() {
        return mCipherKeyId;
    }

    public boolean isForceUnshownValidation() {
        return mForceUnshownValidation;
    }

    public String getValue() {
        return mValue;
    }
}
