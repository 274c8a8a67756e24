package com.garlaro.android.ease.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last values of cacheable form fields, by field id, so a screen built again shows them.
 */
public class FormFieldCacheManager {

    private static FormFieldCacheManager sInstance;

    private final SharedPreferences mPreferences;

    private FormFieldCacheManager(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences("form_field_cache", Context.MODE_PRIVATE);
    }

    public static synchronized FormFieldCacheManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FormFieldCacheManager(context);
        }
        return sInstance;
    }

    public void setValue(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    /** @return the stored value, or null when the field has none */
    public String getValue(String key) {
        return mPreferences.getString(key, null);
    }
}
