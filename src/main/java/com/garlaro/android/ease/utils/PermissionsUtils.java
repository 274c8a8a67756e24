package com.garlaro.android.ease.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evtevex.beta.R;

/**
 * Names, descriptions and checks of runtime permissions, and the dialog that sends the user to the
 * app's settings for a permission denied for good.
 */
public class PermissionsUtils {

    /** Request codes of the activities started for a permission. */
    public static class PermissionCodeRequests {
        public static final int CRITICAL_REQUEST_CODE = 7001;
    }

    /** @return the permission's short name; an unknown one is named by its last segment */
    public static String resolveShortPermissionName(Context context, String permissionName) {
        int[] texts = texts(permissionName);
        return texts != null ? context.getString(texts[0]) : permissionName.substring(permissionName.lastIndexOf('.') + 1);
    }

    /** @return what the app needs the permission for; empty for an unknown one */
    public static String getDescriptionForSpecifiPermissionUsage(Context context, String permissionName) {
        int[] texts = texts(permissionName);
        return texts != null ? context.getString(texts[1]) : "";
    }

    public static boolean isPermisionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A dialog that cannot be cancelled: its only button opens this app's settings, for a result
     * with requestCode.
     */
    public static void showNeverAskAgainNotCancelableDialog(final Activity activity, final int requestCode, String content) {
        new MaterialDialog.Builder(activity)
                .title(R.string.evtevex_permission_dialog_title)
                .content(content)
                .positiveText(R.string.permission_settings_button)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)), requestCode);
                    }
                })
                .show();
    }

    /** @return the short name and the description string ids of a permission the app asks for */
    private static int[] texts(String permissionName) {
        switch (permissionName) {
            case Manifest.permission.READ_PHONE_STATE:
                return new int[]{R.string.permission_phone_state_name, R.string.permission_phone_state_description};
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return new int[]{R.string.permission_location_name, R.string.permission_location_description};
            case Manifest.permission.POST_NOTIFICATIONS:
                return new int[]{R.string.permission_notifications_name, R.string.permission_notifications_description};
            default:
                return null;
        }
    }
}
