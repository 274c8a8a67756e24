/*
 * Exercises the parking screen's web view widget through Robolectric shadows. Before each test a
 * fresh parking screen is opened and its first web view widget is found. The tests first check
 * what the widget set up: the loaded page, its settings, the JavaScript interfaces registered by
 * window name, and the chrome and web clients. They then feed it link loads, back key presses and
 * permission requests. After each one they check which activity was started, whether the screen
 * finished, and which javascript: URL was sent to the page.
 */
package com.garlaro.android.ease.widget.view;

import static com.garlaro.android.ease.widget.view.webviewplugins.ParkingDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.evtevex.android.AppDriver;
import com.evtevex.android.activities.ScreenActivity;
import com.garlaro.android.ease.widget.view.webviewplugins.AndroidPermissionsJSPlugin;
import com.garlaro.android.ease.widget.view.webviewplugins.SmartParkingJSPlugin;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The parking screen's web view: settings, plugins, links, back, permissions. */
@RunWith(RobolectricTestRunner.class)
public class WebViewWidgetTest {

    /**
     * Rebuilt in setUp before every test, so no screen, history or started-activity state carries
     * over between tests.
     */
    private ScreenActivity mScreen;
    private WebViewWidget mWeb;

    @Before
    public void setUp() {
        // parkingScreen only returns once a WebViewWidget exists in the screen, so the get(0)
        // below has a widget to return.
        mScreen = parkingScreen();
        mWeb = AppDriver.find(mScreen, WebViewWidget.class).get(0);
    }

    @Test
    public void parkingPageRunsWithScriptStorageBothPluginsAndGeolocation() {
        // Only the path suffix is checked, so this holds whatever scheme and host the page is
        // loaded from.
        assertTrue(shadowOf(mWeb).getLastLoadedUrl().endsWith("/pages/parking.html"));
        assertTrue(mWeb.getSettings().getJavaScriptEnabled() && mWeb.getSettings().getDomStorageEnabled());
        assertTrue(plugin(mScreen, AndroidPermissionsJSPlugin.PLUGIN_VARIABLE_NAME) instanceof AndroidPermissionsJSPlugin);
        assertTrue(plugin(mScreen, SmartParkingJSPlugin.PLUGIN_VARIABLE_NAME) instanceof SmartParkingJSPlugin);
        StringBuilder answer = new StringBuilder();
        shadowOf(mWeb).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://a", (origin, allow, retain) -> answer.append(origin + allow + retain));
        assertEquals("http://atruefalse", answer.toString());
    }

    /**
     * Asserts that the web view client's override decision for url equals overridden, using url as
     * the failure message. It then returns the next activity the screen started, or null if none
     * was started.
     */
    private Intent open(String url, boolean overridden) {
        assertEquals(url, overridden, shadowOf(mWeb).getWebViewClient().shouldOverrideUrlLoading(mWeb, url));
        return shadowOf(mScreen).getNextStartedActivity();
    }

    @Test
    public void linksOpenAnotherAppAScreenOrLoadInPlace() {
        // A link with a custom scheme is overridden and becomes a plain ACTION_VIEW intent
        // carrying the same URI as its data.
        Intent pay = open("peopay://pay?id=7", true);
        assertEquals(Intent.ACTION_VIEW + " peopay://pay?id=7", pay.getAction() + " " + pay.getDataString());
        // With checkActivities on, an intent that no registered activity resolves is not recorded
        // as started. The link must still count as handled without the test failing.
        shadowOf(app()).checkActivities(true);
        assertNull(open("peopay://pay?id=8", true));
        shadowOf(app()).checkActivities(false);
        // A plain https link that no registered filter claims loads in place: it is not overridden
        // and nothing is started.
        assertNull(open("https://example.com/a", false));

        // The lines below register ScreenActivity with a browsable https filter for one host. This
        // makes links to that host resolve to the app's own screen instead of loading in the web
        // view.
        ComponentName screen = new ComponentName(app(), ScreenActivity.class);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        links.addDataAuthority("evtevex.example", null);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(screen);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(screen, links);
        assertEquals(screen, open("https://evtevex.example/x", true).getComponent());
        // The app's own scheme also opens ScreenActivity, passing the whole URI as data, and the
        // current screen stays open.
        Intent ticket = open("evtevex://show?id=ticket", true);
        assertEquals(screen + " evtevex://show?id=ticket", ticket.getComponent() + " " + ticket.getDataString());
        assertFalse(mScreen.isFinishing());

        // Adding exitAction=true to the query still opens the screen, but also finishes the
        // current one with RESULT_OK.
        assertEquals(screen, open("evtevex://show?id=ticket&exitAction=true", true).getComponent());
        assertTrue(mScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mScreen).getResultCode());
    }

    @Test
    public void backWalksThePageHistoryThenClosesTheScreen() {
        // The same ACTION_DOWN event is reused for both presses; only the shadow's canGoBack flag
        // differs between them.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While there is page history, back is consumed by exactly one goBack call and the screen
        // stays open.
        shadowOf(mWeb).setCanGoBack(true);
        assertTrue(mWeb.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(mWeb).getGoBackInvocations());
        assertFalse(mScreen.isFinishing());
        // With no history left, back is still reported as consumed, but it finishes the screen
        // instead.
        shadowOf(mWeb).setCanGoBack(false);
        assertTrue(mWeb.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(mScreen.isFinishing());
    }

    /**
     * Polls for up to 5000 ms until the last loaded URL is exactly the page callback. An example
     * is javascript:onAndroidPermissionResult("android.permission.ACCESS_FINE_LOCATION", true).
     */
    private void assertPageHeard(String permission, boolean granted) {
        String answer = "javascript:onAndroidPermissionResult(\"" + permission + "\", " + granted + ")";
        AppDriver.waitUntil(() -> answer.equals(shadowOf(mWeb).getLastLoadedUrl()), 5000);
    }

    @Test
    public void permissionsPluginTellsThePageWhatWasGranted() {
        AndroidPermissionsJSPlugin permissions = plugin(mScreen, AndroidPermissionsJSPlugin.PLUGIN_VARIABLE_NAME);
        String fine = Manifest.permission.ACCESS_FINE_LOCATION, coarse = Manifest.permission.ACCESS_COARSE_LOCATION;
        // The test starts with fine location held and coarse location not held, so the two
        // requests below take different paths.
        assertTrue(permissions.hasPermission(fine));
        assertFalse(permissions.hasPermission(coarse));
        permissions.requestPermission(fine);
        assertPageHeard(fine, true);

        permissions.requestPermission(coarse);
        // A one-element array lets the lambda store the intent it found while waitUntil polls.
        Intent[] asked = new Intent[1];
        // Asking for a permission that is not held starts an activity; the test waits up to 5 s
        // for that start intent.
        AppDriver.waitUntil(() -> (asked[0] = shadowOf(app()).getNextStartedActivity()) != null, 5000);
        // The DexterActivity is built from that intent and answered with a denial for the request
        // it actually made. The page should then hear false for coarse location.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, asked[0]).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertPageHeard(coarse, false);
    }
}
