package com.evtevex.android;

import android.app.Application;

import androidx.work.Configuration;

import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.cnl.android.cache.BitmapCache;

import pl.welrilin.p24lib.pinning.CertificatePinner;

/**
 * The app: starts the analytics log, the image cache and the certificate pins, and configures
 * WorkManager on demand.
 */
public class EvteVexApplication extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        LogAnalyticsResolver.getInstance().init(this);
        BitmapCache.createCache(this);
        CertificatePinner.installPins();
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
