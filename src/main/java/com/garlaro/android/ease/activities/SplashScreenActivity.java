/*
 * Lets the app start only after the phone-state permission is granted, then asks for location
 * (plus notifications from API 33) before starting the activity named by the display action with
 * the launch intent's extras. Denials arrive through onPermissionsDenied, which shows no dialog
 * itself but records what onResume should show: a settings dialog when phone state is permanently
 * denied, otherwise a retry dialog. When the splash resource flag is on, a Timer delays the
 * hand-off until an absolute deadline. onPause cancels that Timer and onResume reschedules it for
 * the time left, while the saved instance state keeps the deadline across recreation.
 */
package com.garlaro.android.ease.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.garlaro.android.ease.data.AppUpdateManager;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.layout.LayoutCollection;
import com.garlaro.android.ease.net.ImageLoader;
import com.garlaro.android.ease.utils.PermissionsUtils;
import com.garlaro.android.ease.utils.PermissionsUtils.PermissionCodeRequests;
import com.evtevex.android.utils.permissions.PermissionsRequester;
import com.evtevex.beta.R;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends FragmentActivity implements PermissionsRequester.Callback {

    /**
     * Pending hand-off timer; null means nothing is scheduled, which onResume checks before
     * restarting the countdown.
     */
    private Timer mExitTimer;
    /**
     * Wall-clock deadline in ms for leaving the splash screen; 0 means the countdown has not
     * started yet.
     */
    private long mFinishTime;
    /**
     * Non-null while a settings-dialog text waits for onResume, which shows it and clears it.
     */
    private String mNeverAskAgainReasonDialogContent;
    /**
     * Set when phone state is denied but not permanently, so the next onResume offers a retry.
     */
    private boolean mShowPermissionReasonDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // Content stays hidden until the permission checks pass and proceedFurther finds the
        // splash enabled.
        findViewById(R.id.splash_content).setVisibility(View.INVISIBLE);

        askForCriticalPermissions();
    }

    /**
     * The lambda continues to proceedFurther; if a denial here is reported to onPermissionsDenied,
     * that also ends in proceedFurther because phone state is already granted.
     */
    public void proceedFurtherWithOptionalPermissionsCheck() {
        // now ask for optional permissions
        PermissionsRequester.askPermissions(this,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
                : Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                this,
                () -> proceedFurther()
        );
    }

    public void proceedFurther() {
        // When an app update is detected, each data module gets its onAppUpdated hook before the
        // next screen starts.
        if (AppUpdateManager.hasAppUpdated(this)) {
            ImageLoader.onAppUpdated(this);
            DisplayableReader.onAppUpdated(this);
            LayoutCollection.onAppUpdated(this);
        }

        if (getResources().getBoolean(R.bool.ENABLE_SPLASH_SCREEN)) {
            findViewById(R.id.splash_content).setVisibility(View.VISIBLE);

            hideNavigation();

            mExitTimer = new Timer();
            // Only the first call sets the deadline, so a value restored after recreation is kept
            // and the wait is not restarted; for example, a 3000 ms duration recreated after 1000
            // ms leaves 2000 ms.
            if (mFinishTime == 0) {
                mFinishTime = System.currentTimeMillis() +
                        getResources().getInteger(R.integer.SPLASH_SCREEN_DURATION);
            }

            long millis = mFinishTime - System.currentTimeMillis();
            // A deadline already passed gives a negative delay, clamped to 0 so the task runs at
            // once, since Timer.schedule rejects negative delays.
            if (millis < 0) {
                millis = 0;
            }
            mExitTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread; the extras of the launching intent
                    // are copied onto the new intent before the splash finishes.
                    startActivity(new Intent(getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION)).putExtras(getIntent()));
                    finish();
                }
            }, millis);
        } else {
            startActivity(new Intent(getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION)).putExtras(getIntent()));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // At most one branch runs per resume, in this priority: settings dialog, retry dialog,
        // then restarting a countdown that onPause cancelled.
        if (mNeverAskAgainReasonDialogContent != null) {
            // onActivityResult handles CRITICAL_REQUEST_CODE by checking the phone-state
            // permission again.
            PermissionsUtils.showNeverAskAgainNotCancelableDialog(this, PermissionCodeRequests.CRITICAL_REQUEST_CODE, mNeverAskAgainReasonDialogContent);
            mNeverAskAgainReasonDialogContent = null;
        } else if (mShowPermissionReasonDialog) {
            mShowPermissionReasonDialog = false;
            new MaterialDialog.Builder(SplashScreenActivity.this)
                    .title(R.string.evtevex_permission_dialog_title)
                    .content(R.string.evtevex_permission_dialog_msg)
                    .positiveText(R.string.next_button)
                    .negativeText(R.string.cancel_button)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            finish();
                        }
                    }).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                            // recreate runs onCreate again, which asks for the critical permission
                            // anew.
                            recreate();
                        }
                    })
                    .show();
        } else if (mExitTimer == null) {
            // A zero deadline means proceedFurther has not run yet, so there is no countdown to
            // resume.
            if (mFinishTime != 0) {

                long millis = mFinishTime - System.currentTimeMillis();
                if (millis < 0) {
                    millis = 0;
                }
                mExitTimer = new Timer();
                mExitTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        startActivity(new Intent(getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION)).putExtras(getIntent()));
                        finish();
                    }
                }, millis);

            }
        }
    }

    private void hideNavigation(){
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        );
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("finishTime", mFinishTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getLong yields 0 when the key is missing, which reads the same as a countdown that never
        // started.
        mFinishTime = savedInstanceState.getLong("finishTime");
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mExitTimer != null) {
            // Cancelling and nulling stops navigation while paused and lets onResume reschedule
            // for the remaining time.
            mExitTimer.cancel();
            mExitTimer = null;
        }
    }

    @Override
    public void onPermissionsDenied(List<PermissionDeniedResponse> response) {
        StringBuilder neverAskAgainPermissions = new StringBuilder();
        for (PermissionDeniedResponse r : response) {
            // Only a permanently denied phone-state permission adds a question to the settings
            // text; other denials fall through.
            if (r.getPermissionName().equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE) && r.isPermanentlyDenied())
                neverAskAgainPermissions
                        .append(getString(R.string.permission_question,
                                PermissionsUtils.resolveShortPermissionName(this, r.getPermissionName()),
                                PermissionsUtils.getDescriptionForSpecifiPermissionUsage(this, r.getPermissionName())));
        }

        if (neverAskAgainPermissions.length() != 0) {
            // The plural form is picked by the count of all denied permissions, not only those
            // added above.
            neverAskAgainPermissions.append(getResources().getQuantityString(R.plurals.permission_settings_question, response.size()));
            mNeverAskAgainReasonDialogContent = neverAskAgainPermissions.toString();
            return;
        }

        // Nothing was permanently denied: proceed if phone state is granted (for example, only
        // optional permissions were denied), otherwise show the retry dialog on the next resume.
        if (PermissionsUtils.isPermisionGranted(this, Manifest.permission.READ_PHONE_STATE)) {
            proceedFurther();
        } else {
            mShowPermissionReasonDialog = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PermissionCodeRequests.CRITICAL_REQUEST_CODE) {
            if (PermissionsUtils.isPermisionGranted(this, Manifest.permission.READ_PHONE_STATE)) {
                proceedFurtherWithOptionalPermissionsCheck();
            } else {
                // Phone state is still denied after returning from settings, so the splash closes
                // without starting the app.
                finish();
            }
        }
    }

    public void askForCriticalPermissions() {
        PermissionsRequester.askPermissions(this,
                Arrays.asList(Manifest.permission.READ_PHONE_STATE),
                this,
                () -> proceedFurtherWithOptionalPermissionsCheck()
        );
    }
}
