package com.evtevex.android.apiclient;

import android.content.Context;
import android.content.SharedPreferences;

import com.garlaro.android.ease.data.fabric.Types;

import java.util.UUID;

/**
 * Keeps this device's id (made once) and, per permission, the user id and session id that the API
 * hands out.
 */
public class EvteVexCredentialsManager {

    private static final String PREFERENCES = "evtevex_credentials";
    private static final String KEY_DEVICE_ID = "deviceId";

    private final SharedPreferences mPreferences;

    public EvteVexCredentialsManager(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public synchronized String getDeviceId() {
        String deviceId = mPreferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            mPreferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /** @return the user id handed out for this permission, or null before sign-in */
    public String getUserId(Types.Permission permission) {
        return mPreferences.getString(permission.name() + ".userId", null);
    }

    /** @return the session id handed out for this permission, or null before sign-in */
    public String getSessionId(Types.Permission permission) {
        return mPreferences.getString(permission.name() + ".sessionId", null);
    }

    public void setCredentials(Types.Permission permission, String userId, String sessionId) {
        mPreferences.edit()
                .putString(permission.name() + ".userId", userId)
                .putString(permission.name() + ".sessionId", sessionId)
                .apply();
    }
}
