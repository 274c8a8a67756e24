package com.evtevex.android;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app's Application for tests. Robolectric keeps static fields from one test to the next, while
 * a real process starts the Application once: the app's process-wide singletons are emptied first,
 * so every test starts like a fresh process.
 */
public class TestEvteVexApplication extends EvteVexApplication {

    @Override
    public void onCreate() {
        clearMap("com.garlaro.cnl.android.cache.BitmapCache", "cacheMap");
        clearMap("com.garlaro.cnl.android.cache.persistent.PersistentCache", "sCaches");
        setNull("com.garlaro.android.ease.data.FormFieldCacheManager", "sInstance");
        setNull("com.garlaro.android.ease.analytics.LogAnalyticsResolver", "INSTANCE");
        setNull("com.garlaro.android.ease.androidpay.AndroidPayManager", "sAndroidPayManager");
        super.onCreate();
    }

    private static Field field(String className, String name) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clearMap(String className, String name) {
        try {
            ((Map<?, ?>) field(className, name).get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setNull(String className, String name) {
        try {
            field(className, name).set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
