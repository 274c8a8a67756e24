/*
 * Turns a tree of WidgetLayout descriptions into Android views for one screen, all created on the
 * given activity. resolveLayout walks the tree: containers become LinearLayouts whose children are
 * resolved recursively, and each leaf goes first to resolveWidget for the framework's widget
 * types. Any layout it does not recognise falls through to the subclass's onResolveWidgetLayout.
 * Each view built here then gets id, background, size, margins and visibility in the same order,
 * and form-field widgets also get their cached or given value. Sizes and margins in the layout are
 * in dp and are converted to pixels with the activity's display density.
 */
package com.garlaro.android.ease.data.layout;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.FormFieldCacheManager;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ContainerView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ImageStreamFlipperView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ImageStreamView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.SeekBarView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextDisplayView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TimeView;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.WebViewView;
import com.garlaro.android.ease.utils.LayoutUtils;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.ViewWidget;
import com.garlaro.android.ease.widget.view.ImageStreamFlipperWidget;
import com.garlaro.android.ease.widget.view.ImageStreamWidget;
import com.garlaro.android.ease.widget.view.SeekBarWidget;
import com.garlaro.android.ease.widget.view.TextDisplay;
import com.garlaro.android.ease.widget.view.TimeWidget;
import com.garlaro.android.ease.widget.view.TimeWidgetAlpha;
import com.garlaro.android.ease.widget.view.TimeWidgetBeta;
import com.garlaro.android.ease.widget.view.WebViewWidget;
import com.garlaro.android.ease.widget.view.webviewplugins.AndroidPermissionsJSPlugin;
import com.garlaro.android.ease.widget.view.webviewplugins.SmartParkingJSPlugin;

/**
 * Builds the views of a screen from its layout description. The widgets of the framework are
 * built here; every other widget type goes to onResolveWidgetLayout of the app's resolver.
 */
public abstract class LayoutResolver {

    /** Height of an image stream whose layout gives none, in dp. */
    private static final int DEFAULT_IMAGE_STREAM_HEIGHT = 160;

    /**
     * The activity is the context of every view created here and the source of the display density
     * used by dp().
     */
    private final EASEActivity mActivity;

    public LayoutResolver(EASEActivity activity) {
        mActivity = activity;
    }

    public EASEActivity getContext() {
        return mActivity;
    }

    /** @return the view for a widget type the framework does not know, or null to leave it out */
    protected abstract View onResolveWidgetLayout(WidgetLayout widgetLayout, int keyboardType, boolean hideActionBar,
                                                  boolean isInteractiveScreen, Types.UIGeneration uiGeneration);

    /** @return the views of the layout, or null for no layout */
    public View resolveLayout(WidgetLayout widgetLayout, int keyboardType, boolean hideActionBar, boolean isInteractiveScreen,
                              Types.UIGeneration uiGeneration) {
        // A null layout is not a ContainerView, so it skips this branch and ends up returning null
        // below.
        if (widgetLayout instanceof ContainerView) {
            ContainerView container = (ContainerView) widgetLayout;
            LinearLayout layout = new LinearLayout(mActivity);
            layout.setOrientation(container.isHorizontal() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            // A container with no children list yields an empty LinearLayout, and children that
            // resolve to null are left out, so they take no space.
            if (container.getChildren() != null) {
                for (WidgetLayout child : container.getChildren()) {
                    View view = resolveLayout(child, keyboardType, hideActionBar, isInteractiveScreen, uiGeneration);
                    if (view != null) {
                        layout.addView(view);
                    }
                }
            }
            // Containers get id, background, size and visibility, but not margins or form-field
            // settings; those are only applied to leaf widgets further down.
            resolveViewId(layout, widgetLayout);
            resolveViewBackground(layout, widgetLayout);
            layout.setLayoutParams(generateLayoutParams(widgetLayout, keyboardType, hideActionBar, isInteractiveScreen));
            resolveVisibility(widgetLayout, layout);
            return layout;
        }
        View view = resolveWidget(widgetLayout, uiGeneration);
        if (view == null) {
            // A view from the subclass is returned as it is, so it gets none of the id,
            // background, size, margin or visibility handling done here.
            return widgetLayout == null ? null
                    : onResolveWidgetLayout(widgetLayout, keyboardType, hideActionBar, isInteractiveScreen, uiGeneration);
        }
        resolveViewId(view, widgetLayout);
        resolveViewBackground(view, widgetLayout);
        LinearLayout.LayoutParams params = generateLayoutParams(widgetLayout, keyboardType, hideActionBar, isInteractiveScreen);
        // Only an image stream with no height gets this fixed height instead of wrapping its
        // content; for example 160 dp at density 2.0 becomes 320 px.
        if (widgetLayout instanceof ImageStreamView && widgetLayout.getHeight() == null) {
            params.height = dp(DEFAULT_IMAGE_STREAM_HEIGHT);
        }
        view.setLayoutParams(params);
        // Margins are set before the disabled-margins call, which applies them, so it works with
        // the layout's values rather than the widget's defaults.
        resolveMargins(widgetLayout, (ViewWidget) view);
        resolveDisabledMargins((ViewWidget) view, widgetLayout.getDisabledMargins());
        resolveVisibility(widgetLayout, view);
        // Only form-field widgets take part in caching, optional/encryption flags and initial
        // values.
        if (view instanceof FormFieldWidget) {
            resolveFormField((FormFieldWidget) view, widgetLayout);
        }
        return view;
    }

    /** @return the framework's widget for the layout, filled in, or null when the type is not one of them */
    private View resolveWidget(WidgetLayout widgetLayout, Types.UIGeneration uiGeneration) {
        // The first matching instanceof wins; a type not listed here makes the method return null
        // so the caller can ask the subclass.
        if (widgetLayout instanceof TextDisplayView) {
            TextDisplayView layout = (TextDisplayView) widgetLayout;
            TextDisplay view = new TextDisplay(mActivity, null, false);
            view.setText(layout.getText());
            // Any gravity other than "center" or "end", including null or a misspelling such as
            // "centre", falls back to Gravity.START.
            view.setGravity("center".equals(layout.getGravity()) ? Gravity.CENTER_HORIZONTAL
                    : "end".equals(layout.getGravity()) ? Gravity.END : Gravity.START);
            LayoutUtils.applyTextDisplayDecoration(mActivity, layout.getDecoration(), view);
            return view;
        } else if (widgetLayout instanceof ImageStreamView) {
            ImageStreamView layout = (ImageStreamView) widgetLayout;
            ImageStreamWidget view = new ImageStreamWidget(mActivity, null);
            view.setItems(layout.getItems(), layout.getScale());
            return view;
        } else if (widgetLayout instanceof ImageStreamFlipperView) {
            ImageStreamFlipperView layout = (ImageStreamFlipperView) widgetLayout;
            ImageStreamFlipperWidget view = new ImageStreamFlipperWidget(mActivity, null);
            view.setItemsDurationSec(layout.getItemsDurationSec());
            view.setItems(layout.getItems());
            view.setPixelSize(layout.getPixelWidth(), layout.getPixelHeight());
            return view;
        } else if (widgetLayout instanceof SeekBarView) {
            SeekBarView layout = (SeekBarView) widgetLayout;
            SeekBarWidget view = new SeekBarWidget(mActivity, null, layout.getIndicatorType());
            view.setChoiceData(layout.getChoices());
            view.setShowLimitsOnly(layout.isShowLimitsOnly());
            // Action maps are only passed when the layout has them, so a widget without them keeps
            // whatever its own defaults are.
            if (layout.getOnSelectedActions() != null) {
                view.setOnSelectedActionsMap(layout.getOnSelectedActions());
            }
            if (layout.getOnNotSelectedActions() != null) {
                view.setOnNotSelectedActionsMap(layout.getOnNotSelectedActions());
            }
            return view;
        } else if (widgetLayout instanceof TimeView) {
            TimeView layout = (TimeView) widgetLayout;
            TimeWidget view;
            // Only the ALPHA generation gets TimeWidgetAlpha; every other generation, null
            // included, gets TimeWidgetBeta with any decorations the layout gives.
            if (uiGeneration == Types.UIGeneration.ALPHA) {
                view = new TimeWidgetAlpha(mActivity, null);
            } else {
                TimeWidgetBeta beta = new TimeWidgetBeta(mActivity, null);
                if (layout.getLabelDecoration() != null) {
                    beta.setLabelDecoration(layout.getLabelDecoration());
                }
                if (layout.getItemDecoration() != null) {
                    beta.setItemDecoration(layout.getItemDecoration());
                }
                view = beta;
            }
            view.setLabel(layout.getLabel());
            return view;
        } else if (widgetLayout instanceof WebViewView) {
            WebViewWidget view = new WebViewWidget(mActivity, null);
            // Both JavaScript interfaces are added before loadUrl, since a WebView only exposes
            // injected objects to pages loaded after they are added.
            view.addJavascriptInterface(new AndroidPermissionsJSPlugin(mActivity, view), AndroidPermissionsJSPlugin.PLUGIN_VARIABLE_NAME);
            view.addJavascriptInterface(new SmartParkingJSPlugin(mActivity, mActivity, view), SmartParkingJSPlugin.PLUGIN_VARIABLE_NAME);
            // A null URL leaves the web view empty instead of loading a page.
            if (((WebViewView) widgetLayout).getUrl() != null) {
                view.loadUrl(((WebViewView) widgetLayout).getUrl());
            }
            return view;
        }
        return null;
    }

    /**
     * Applies the form-field settings; the value is the one cached for a cacheable field, else the
     * layout's own.
     */
    private void resolveFormField(FormFieldWidget field, WidgetLayout widgetLayout) {
        field.setCacheable(widgetLayout.isCacheable());
        field.setOptional(widgetLayout.isOptional());
        field.setCipherKeyId(widgetLayout.getCipherKeyId());
        field.setForceUnshownValidation(widgetLayout.isForceUnshownValidation());
        // The cache is only consulted for a cacheable field with an id, because the id is the key
        // it is stored under.
        String cached = widgetLayout.isCacheable() && widgetLayout.getId() != null
                ? FormFieldCacheManager.getInstance(mActivity).getValue(widgetLayout.getId()) : null;
        // A cached value beats the layout's; for example, a cacheable field with id "plate" and a
        // cached "AB123" shows "AB123" even if the layout gives "XY999".
        String value = cached != null ? cached : widgetLayout.getValue();
        // When neither source has a value the widget keeps its own initial value.
        if (value != null) {
            field.setValue(value);
        }
    }

    /** The widget's id becomes its view tag, the key of its form value. */
    protected void resolveViewId(View view, WidgetLayout widgetLayout) {
        // A layout without an id leaves the tag null, so such a view has no key for its form
        // value.
        view.setTag(widgetLayout.getId());
    }

    protected void resolveViewBackground(View view, WidgetLayout widgetLayout) {
        // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for a string it cannot read.
        if (widgetLayout.getBackground() != null) {
            view.setBackgroundColor(Color.parseColor(widgetLayout.getBackground()));
        }
    }

    /** @return layout params of the layout's size: "match", "wrap" or dp; width matches and height wraps by default */
    protected LinearLayout.LayoutParams generateLayoutParams(WidgetLayout widgetLayout, int keyboardType, boolean isLabelSpecified,
                                                             boolean isInteractiveScreen) {
        // For example, no width and a height of "40" at density 2.0 give MATCH_PARENT by 80 px.
        return new LinearLayout.LayoutParams(size(widgetLayout.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT),
                size(widgetLayout.getHeight(), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Hands the layout's margins (dp) to the widget in pixels; unset sides keep the widget's default. */
    protected void resolveMargins(WidgetLayout widgetLayout, ViewWidget view) {
        WidgetLayout.Margins margins = widgetLayout.getMargins();
        // With no margins in the layout the widget is not told anything, so it keeps its own
        // margins.
        if (margins != null) {
            view.setMargins(px(margins.left), px(margins.top), px(margins.right), px(margins.bottom));
        }
    }

    /** Switches the given sides' margins off (and the others on), which also applies the margins. */
    protected void resolveDisabledMargins(ViewWidget view, WidgetLayout.DisabledMargins disabledMargins) {
        // A missing DisabledMargins is replaced by a fresh default one, so the widget is still
        // told about every side.
        WidgetLayout.DisabledMargins disabled = disabledMargins != null ? disabledMargins : new WidgetLayout.DisabledMargins();
        view.setDisableLeftMargin(disabled.left);
        view.setDisableTopMargin(disabled.top);
        view.setDisableRightMargin(disabled.right);
        view.setDisableBottomMargin(disabled.bottom);
    }

    protected void resolveVisibility(WidgetLayout widgetLayout, View view) {
        // GONE rather than INVISIBLE, so a hidden widget takes no room in its parent LinearLayout.
        view.setVisibility(widgetLayout.isVisible() ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps a layout size string to a LayoutParams value: null gives the default, "match" and
     * "wrap" the matching constants, anything else is read as dp.
     */
    private int size(String size, int byDefault) {
        if (size == null) {
            return byDefault;
        } else if ("match".equals(size)) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        } else if ("wrap".equals(size)) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // A non-numeric size such as "big" makes Float.parseFloat throw NumberFormatException;
        // "12.5" at density 2.0 gives 25 px.
        return dp(Float.parseFloat(size));
    }

    private int px(int dp) {
        // A negative dp margin is passed on as -1 rather than converted, so it never becomes a
        // scaled negative pixel value.
        return dp < 0 ? -1 : dp(dp);
    }

    private int dp(float dp) {
        // Rounds to the nearest pixel; for example 10 dp at density 1.75 is 17.5 and becomes 18
        // px.
        return Math.round(dp * mActivity.getResources().getDisplayMetrics().density);
    }
}
