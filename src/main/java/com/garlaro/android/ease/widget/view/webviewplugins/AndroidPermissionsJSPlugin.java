/*
 * Lets page script check and request Android runtime permissions. hasPermission answers at once
 * from the activity's permission state. requestPermission starts the system request on the UI
 * thread, and the outcome goes back to the page by running the global script function
 * onAndroidPermissionResult with the permission name and true or false.
 */
package com.garlaro.android.ease.widget.view.webviewplugins;

import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.widget.view.WebViewWidget;
import com.evtevex.android.utils.permissions.PermissionsRequester;

import org.json.JSONObject;

public class AndroidPermissionsJSPlugin {
    public static final String PLUGIN_VARIABLE_NAME = "androidPermissions";

    private final EASEActivity activity;
    private final WebViewWidget webViewWidget;

    public AndroidPermissionsJSPlugin(EASEActivity activity, WebViewWidget webViewWidget) {
        this.activity = activity;
        this.webViewWidget = webViewWidget;
    }

    @JavascriptInterface
    public void requestPermission(final String permissionName) {
        // Methods marked with JavascriptInterface run on a background thread of the web view, so
        // the request is moved to the UI thread before the permission request starts.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestSystemPermission(permissionName);
            }
        });
    }

    @JavascriptInterface
    public boolean hasPermission(String permissionName) {
        // Only checks the current state and never shows a prompt.
        return activity.checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestSystemPermission(final String permissionName) {
        // The name comes from page script, so it is quoted as a JS string literal
        PermissionsRequester.askPermission(activity, permissionName,
                deniedList -> {
                    // The denied callback reports false; the granted callback below reports true
                    // for the same name.
                    webViewWidget.loadUrl("javascript:onAndroidPermissionResult(" + JSONObject.quote(permissionName) + ", false)");
                },
                () -> {
                    webViewWidget.loadUrl("javascript:onAndroidPermissionResult(" + JSONObject.quote(permissionName) + ", true)");
                });
    }
}
