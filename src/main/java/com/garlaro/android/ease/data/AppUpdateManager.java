package com.garlaro.android.ease.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Tells whether the app was updated since the last start, by the version code stored last time.
 */
public class AppUpdateManager {

    private static final String PREFERENCES = "app_update";
    private static final String KEY_VERSION_CODE = "versionCode";

    /**
     * Stores the installed version code. True when a different one was stored before; the first
     * start is not an update.
     */
    public static boolean hasAppUpdated(Context context) {
        long installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long stored = preferences.getLong(KEY_VERSION_CODE, -1);
        preferences.edit().putLong(KEY_VERSION_CODE, installed).apply();
        return stored != -1 && stored != installed;
    }
}
