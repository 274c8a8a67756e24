/*
 * Gives the device's location in two ways: a static scan of every enabled provider's last-known
 * fix, and a blocking wait for one fresh fix that falls back to that scan. The wait registers one
 * listener on all enabled providers. That listener's callbacks run on a HandlerThread of their
 * own, so the calling thread can block on a CountDownLatch while fixes still arrive. A missing
 * location permission shows up as SecurityException and yields null. The single instance holds no
 * state; each call builds its own listener, latch and thread.
 */
package com.garlaro.android.ease.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device's location from LocationManager. Without the location permission no location is
 * known (null).
 */
public class GeoLocationProvider {

    /**
     * Wait of 10 seconds, used when getCurrentLocation gets a null timeout.
     */
    private static final long CURRENT_LOCATION_TIMEOUT_MS = 10000;
    private static final GeoLocationProvider sInstance = new GeoLocationProvider();

    public static GeoLocationProvider getInstance() {
        return sInstance;
    }

    /** @return the newest last-known fix of any provider, or null */
    @SuppressLint("MissingPermission")
    public static Location getLastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            // getProviders(true) lists only enabled providers; with none enabled the loop is
            // skipped and null is returned.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Only a strictly newer fix replaces the kept one: fixes at times 1000 and 2000
                // keep 2000, and equal times keep the first one found.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest;
    }

    /**
     * Waits up to timeoutMs (a default when null) for one fresh fix, listening on a looper thread
     * of its own; falls back to the last fix. Blocking: not for the main thread.
     */
    @SuppressLint("MissingPermission")
    public Location getCurrentLocation(Context context, Long timeoutMs) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // One-element array so the anonymous listener can store the fix while the reference itself
        // stays final.
        final Location[] fix = new Location[1];
        // A count of one means the first fix from any provider releases the wait.
        final CountDownLatch latch = new CountDownLatch(1);
        HandlerThread thread = new HandlerThread("GeoLocationProvider");
        thread.start();
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                fix[0] = location;
                latch.countDown();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            for (String provider : manager.getProviders(true)) {
                // A minimum time and distance of 0 ask for updates as soon as they come; they are
                // delivered on the helper thread's looper, not the caller's.
                manager.requestLocationUpdates(provider, 0, 0, listener, thread.getLooper());
            }
            // The result of await is not checked: on timeout fix[0] is still null and the fallback
            // at the end decides.
            latch.await(timeoutMs != null ? timeoutMs : CURRENT_LOCATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            manager.removeUpdates(listener);
        } catch (SecurityException e) {
            // Without permission the call returns null at once and skips the last-fix fallback.
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag; control then reaches the fallback at the end.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every exit path, so the looper thread stops whether the wait succeeded,
            // timed out or failed.
            thread.quit();
        }
        // A fresh fix wins; otherwise the newest last-known fix is returned, which may be null.
        return fix[0] != null ? fix[0] : getLastLocation(context);
    }
}
