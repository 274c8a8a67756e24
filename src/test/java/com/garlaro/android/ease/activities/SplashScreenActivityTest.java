/*
 * Robolectric tests of the splash activity. They cover the timed hand-off to ScreenActivity, the
 * permission requests made through Dexter, the dialogs for a denied phone-state permission, the
 * trip to the app settings, dropping caches after an app update, and keeping the splash deadline
 * across pause, resume and recreation. The helpers stand in for the system: dexter() builds the
 * DexterActivity from the intent the splash started, answer() grants or denies all that it asked
 * and delivers the result, and nextStarted() skips permission-request intents. Several tests wait
 * in real time and compare System.currentTimeMillis with a two-second splash deadline.
 */
package com.garlaro.android.ease.activities;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evtevex.android.AppDriver;
import com.evtevex.android.activities.ScreenActivity;
import com.garlaro.android.ease.data.AppUpdateManager;
import com.garlaro.android.ease.utils.PermissionsUtils.PermissionCodeRequests;
import com.garlaro.cnl.android.cache.BitmapCache;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * The action that screenIntent requires of the hand-off intent.
     */
    private static final String SHOW = "com.evtevex.beta.SHOW_DISPLAYABLE";
    /**
     * Per the tests, only READ_PHONE_STATE is required to start; the other two may be denied.
     */
    private static final String[] ALL = {READ_PHONE_STATE, ACCESS_FINE_LOCATION, POST_NOTIFICATIONS};

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ActivityController<SplashScreenActivity> splash(String... granted) {
        AppDriver.grant(granted);
        // The "origin" extra is checked later to reach the screen activity's intent.
        return Robolectric.buildActivity(SplashScreenActivity.class, new Intent().putExtra("origin", "push")).setup();
    }

    /** A resumed splash with all granted; its window is not drawn, which is slow the first time. */
    private static ActivityController<SplashScreenActivity> running() {
        AppDriver.grant(ALL);
        // Runs the lifecycle to resume without setup's visible step, so no window is drawn.
        return Robolectric.buildActivity(SplashScreenActivity.class).create().start().postCreate(null).resume();
    }

    /** @return the next activity started, past the system's permission requests */
    private static Intent nextStarted() {
        Intent next;
        // The empty body discards each system permission request until another intent or null
        // comes up.
        while ((next = shadowOf(app()).getNextStartedActivity()) != null
                && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
        }
        return next;
    }

    /** Shows the Dexter activity that the splash started, as the system would. */
    private static DexterActivity dexter() {
        // Idling the main looper lets the splash finish its posted work, including starting
        // Dexter.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = nextStarted();
        assertEquals(DexterActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DexterActivity.class, next).setup().get();
    }

    /** The user answers the request; rationale is what the system tells afterwards of a denial. */
    private static String[] answer(DexterActivity dexter, boolean grant, boolean rationale) {
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        // Every requested permission gets the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        for (String permission : request.requestedPermissions) {
            if (grant) {
                AppDriver.grant(permission);
            } else {
                // A denial with rationale false is what permanentlyDenied uses to stand for a
                // permanent denial.
                shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
            }
        }
        // The result goes straight to the Dexter activity; idling afterwards lets the callbacks
        // reach the splash.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
        return request.requestedPermissions;
    }

    /** Waits for the screen activity that the splash starts; returns its intent. */
    private static Intent screenIntent(Activity splash) {
        // Allows up to five seconds for the splash to finish, then requires the show action.
        AppDriver.waitUntil(splash::isFinishing, 5000);
        Intent next = nextStarted();
        assertEquals(SHOW, next.getAction());
        return next;
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void sleep(long ms) {
        // The timeout is 5000 ms longer than the pause, so the clock condition ends the wait and
        // not the timeout.
        long end = System.currentTimeMillis() + ms;
        AppDriver.waitUntil(() -> System.currentTimeMillis() >= end, ms + 5000);
    }

    @Test
    public void allGrantedOpensTheScreenActivityAfterTheSplashWithItsExtras() {
        long start = System.currentTimeMillis();
        SplashScreenActivity splash = splash(ALL).get();

        Intent next = screenIntent(splash);
        // At least the two-second splash passed between build and hand-off.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertEquals("push", next.getStringExtra("origin"));
        // The show action must resolve to ScreenActivity through the app's manifest.
        assertEquals(ScreenActivity.class.getName(),
                app().getPackageManager().resolveActivity(next, 0).activityInfo.name);
    }

    @Test
    public void deniedOptionalPermissionsLetTheStartContinue() {
        // Only phone state was granted up front, so Dexter asks for the two others; denying both
        // shows no dialog, and the start goes on.
        SplashScreenActivity splash = splash(READ_PHONE_STATE).get();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, POST_NOTIFICATIONS}, answer(dexter(), false, true));
        screenIntent(splash);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void deniedPhoneStateShowsTheReasonDialogWhoseNextAsksAgainAndCancelFinishes() {
        ActivityController<SplashScreenActivity> splash = splash();
        DexterActivity dexter = dexter();
        // The denial arrives while the splash is paused; the reason dialog is checked after it
        // resumes.
        splash.pause();
        assertArrayEquals(new String[]{READ_PHONE_STATE}, answer(dexter, false, true));
        splash.resume();
        assertEquals("The app needs access to the phone state to identify this device. Without it the app cannot start.",
                dialog().getContentView().getText().toString());

        // Pressing next starts a fresh request through a new Dexter activity, which asks only for
        // phone state again.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{READ_PHONE_STATE}, answer(dexter(), false, true));
        // A pause and resume with the dialog up must leave the splash running.
        splash.pause().resume();
        assertFalse(splash.get().isFinishing());

        // Cancel finishes the splash, and nothing else is started.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(splash.get().isFinishing());
        assertNull(nextStarted());
    }

    /** Splash after READ_PHONE_STATE was denied for good: the never-ask-again dialog is shown. */
    private static ActivityController<SplashScreenActivity> permanentlyDenied() {
        ActivityController<SplashScreenActivity> splash = splash();
        DexterActivity dexter = dexter();
        splash.pause();
        // A denial without rationale stands for "never ask again".
        answer(dexter, false, false);
        splash.resume();
        return splash;
    }

    /** Presses the dialog's settings button; returns what was started for a result. */
    private static Intent openSettings(Activity splash) {
        // The settings dialog cannot be dismissed without choosing a button.
        assertFalse(shadowOf(dialog()).isCancelable());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        // The settings screen is started for a result with the critical code; assertSame requires
        // the very intent the application's queue holds.
        assertEquals(PermissionCodeRequests.CRITICAL_REQUEST_CODE, settings.requestCode);
        assertSame(settings.intent, nextStarted());
        return settings.intent;
    }

    @Test
    public void permanentlyDeniedPhoneStateSendsToTheSettingsAndChecksTheGrantOnReturn() {
        ActivityController<SplashScreenActivity> splash = permanentlyDenied();
        assertEquals("Phone: identifies this device to the service\nPlease grant this permission in the app settings.",
                dialog().getContentView().getText().toString());
        Intent settings = openSettings(splash.get());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.evtevex.beta", settings.getDataString());

        // The grant is given before the result arrives, so even RESULT_CANCELED leads to a check
        // that finds it; Dexter then asks only for the two others.
        AppDriver.grant(READ_PHONE_STATE);
        shadowOf(splash.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, POST_NOTIFICATIONS}, answer(dexter(), true, false));
        screenIntent(splash.get());
    }

    @Test
    public void returnFromTheSettingsWithoutTheGrantFinishes() {
        ActivityController<SplashScreenActivity> splash = permanentlyDenied();
        // RESULT_OK without the grant still finishes the splash, so the permission check decides
        // and not the result code.
        shadowOf(splash.get()).receiveResult(openSettings(splash.get()), Activity.RESULT_OK, null);
        assertTrue(splash.get().isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void afterAnAppUpdateTheCachedScreensLayoutsAndImagesAreDropped() throws Exception {
        File displayables = new File(app().getFilesDir(), "displayables");
        File layouts = new File(app().getFilesDir(), "layouts");
        // A cached screen file and layout file; both mkdirs and createNewFile return true only if
        // they were newly made.
        assertTrue(displayables.mkdirs() && new File(displayables, "start.json").createNewFile());
        assertTrue(layouts.mkdirs() && new File(layouts, "start_layout.json").createNewFile());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG, so the cache holds bytes it can decode and get() returns non-null.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        BitmapCache.getCache().put("logo", png.toByteArray());
        assertNotNull(BitmapCache.getCache().get("logo"));
        // Storing a code of 0 makes the splash see an update, as storing 7 does in the next test.
        app().getSharedPreferences("app_update", 0).edit().putLong("versionCode", 0).commit();

        // Once setup and pause have run, the two folders and the cached logo are gone.
        splash(ALL).pause();
        assertFalse(displayables.exists());
        assertFalse(layouts.exists());
        assertNull(BitmapCache.getCache().get("logo"));
    }

    @Test
    public void theUpdateCheckComparesTheStoredVersionCode() {
        // With nothing stored both checks are false. After 7 is stored one check is true and the
        // next false, so the check stores the current code.
        assertFalse(AppUpdateManager.hasAppUpdated(app()));
        assertFalse(AppUpdateManager.hasAppUpdated(app()));
        app().getSharedPreferences("app_update", 0).edit().putLong("versionCode", 7).commit();
        assertTrue(AppUpdateManager.hasAppUpdated(app()));
        assertFalse(AppUpdateManager.hasAppUpdated(app()));
    }

    @Test
    public void pauseAndResumeDuringTheSplashKeepTheRemainingTime() {
        ActivityController<SplashScreenActivity> splash = running();
        // Pausing for 1500 ms starts nothing. The hand-off must then come before about 3200 ms,
        // while restarting the full two seconds on resume would take about 3500 ms.
        long deadline = System.currentTimeMillis() + 2000;
        splash.pause();
        sleep(1500);
        assertNull(nextStarted());

        splash.resume();
        screenIntent(splash.get());
        assertTrue(System.currentTimeMillis() < deadline + 1200);
    }

    @Test
    public void aDeadlinePassedWhilePausedIsClampedToNoDelay() {
        ActivityController<SplashScreenActivity> splash = running();
        splash.pause();
        // 2300 ms paused passes the two-second deadline; after resume the negative remainder
        // counts as no delay, so the hand-off follows within 1500 ms.
        sleep(2300);
        assertNull(nextStarted());

        long resumed = System.currentTimeMillis();
        splash.resume();
        screenIntent(splash.get());
        assertTrue(System.currentTimeMillis() - resumed < 1500);
    }

    @Test
    public void theFinishTimeIsSavedAndRestoredOnRecreation() {
        ActivityController<SplashScreenActivity> splash = running();
        long deadline = System.currentTimeMillis() + 2000;
        sleep(1500);
        // Recreating at 1500 ms must restore the saved finish time rather than wait two more
        // seconds, and it must lead to only one hand-off.
        splash.recreate().pause().resume();

        screenIntent(splash.get());
        assertTrue(System.currentTimeMillis() < deadline + 1200);
        assertNull(nextStarted());
    }
}
