/*
 * Embeds a web page as a layout widget, with JavaScript, DOM storage, autoplaying media and
 * third-party cookies turned on in the constructor. Margin values are kept in a MarginHelper and
 * applied again on each setLayoutParams call. Back key presses step back through page history and
 * finish the host activity once there is none. Link loads are intercepted. Links with the "peopay"
 * scheme go to an external app. Links that an activity of this app's own package can resolve, or
 * that start with the deep link key string, open in ScreenActivity. Any other link loads inside
 * the web view.
 */
package com.garlaro.android.ease.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;

import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;
import com.evtevex.android.activities.ScreenActivity;
import com.evtevex.beta.R;

public class WebViewWidget extends WebView implements ViewWidget {

    private MarginHelper mMarginHelper;

    public WebViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Holds the margin values and the disabled flags that the setters below change.
        mMarginHelper = new MarginHelper(context);
        setWebViewClient(new WebViewClientImpl());
        setWebChromeClient(new GeoWebChromeClient());
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
    }

    @Override
    public void setManagedByAdapter(BaseAdapter adapter, ViewWidget.ManagingListViewAdapter managingListViewAdapter) {
        // Do Nothing
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // The stored margins are applied after every params change so they follow each new set of
        // params.
        mMarginHelper.applyMargins(this);
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        // A negative value leaves that side as it is; for example setMargins(8, -1, 8, -1) changes
        // only the left and right margins.
        if (left >= 0)
            mMarginHelper.setLeftMarginValue(left);
        if (right >= 0)
            mMarginHelper.setRightMarginValue(right);
        if (top >= 0)
            mMarginHelper.setTopMarginValue(top);
        if (bottom >= 0)
            mMarginHelper.setBottomMarginValue(bottom);
    }

    @Override
    public void setDisableBottomMargin(boolean set) {
        mMarginHelper.bottomDisabled(set, this);
    }

    @Override
    public void setDisableTopMargin(boolean set) {
        mMarginHelper.topDisabled(set, this);
    }

    @Override
    public void setDisableLeftMargin(boolean set) {
        mMarginHelper.leftDisabled(set, this);
    }

    @Override
    public void setDisableRightMargin(boolean set) {
        mMarginHelper.rightDisabled(set, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back either goes one page back in the history or, on the first page, finishes the host
        // activity.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (canGoBack()) {
                goBack();
            } else {
                ((Activity) getContext()).finish();
            }

            // Returning true consumes the back key, so the activity's own back handling does not
            // also run.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private class WebViewClientImpl extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final Uri uri = Uri.parse(url);
            // Links with this scheme never load in the web view; they go to whatever app handles
            // the scheme.
            boolean openAsExternalApp = "peopay".contentEquals(uri.getScheme());

            if (openAsExternalApp) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles the link, so nothing opens.
                }
                // Returns true even when no app opened the link, so the page never tries to load
                // it itself.
                return true;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(uri);

                // Looks up every activity that can view this URI as a browsable link; if one
                // belongs to this app's own package, the link opens in a new screen instead of the
                // web view.
                for (ResolveInfo info : getContext().getPackageManager().queryIntentActivities(intent, 0)) {
                    if (info.activityInfo != null && TextUtils.equals(getContext().getPackageName(), info.activityInfo.packageName)) {
                        return openScreen(uri);
                    }
                }

                String deepLinkKey = view.getContext().getString(R.string.INSIDER_DEEP_LINK_KEY);
                // An empty key turns off this prefix check, so an empty string does not match
                // every URL.
                if (!deepLinkKey.isEmpty() && url.startsWith(deepLinkKey)) {
                    return openScreen(uri);
                }
            }

            // False lets the web view load the URL itself.
            return false;
        }
    }

    private boolean openScreen(Uri uri) {
        // Starts ScreenActivity with the link as its data, whichever branch chose this link.
        final Intent intent = new Intent(getContext(), ScreenActivity.class);
        intent.setData(uri);
        getContext().startActivity(intent);
        String value = uri.getQueryParameter("exitAction");

        // Only the exact value "true" closes the host. For example, "...?exitAction=true" returns
        // RESULT_OK and finishes it, while a missing parameter (null) or any other value keeps it
        // open. A context that is not an Activity is never finished.
        if (TextUtils.equals(value, "true") && getContext() instanceof Activity) {
            ((Activity) getContext()).setResult(Activity.RESULT_OK);
            ((Activity) getContext()).finish();
        }
        // Always true, so the web view never loads a link that opened a screen.
        return true;
    }
}
