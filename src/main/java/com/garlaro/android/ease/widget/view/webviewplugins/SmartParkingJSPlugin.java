/*
 * Exposes start, update and stop to web page JavaScript and turns each call into an Intent for
 * LiveActivityService plus background work. start checks its three strings, reads the last known
 * location and parses both times with one shared formatter. It then starts the service and a
 * SmartParkingWorker start job; when the start lies in the future it also enqueues a delayed
 * ParkingSessionStartWorker. update and stop first cancel work tagged with the plate and
 * SmartParkingWorker's work for it, then send their action to the service. Failures are logged and
 * swallowed, so the page gets no result.
 */
package com.garlaro.android.ease.widget.view.webviewplugins;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.GeoLocationProvider;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.widget.view.WebViewWidget;
import com.evtevex.android.apiclient.EvteVexCredentialsManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SmartParkingJSPlugin {

    /**
     * Also the tag of every log message in this class.
     */
    public static final String PLUGIN_VARIABLE_NAME = "smartParking";

    private final Context context;
    private final EASEActivity activity;
    private final WebViewWidget webViewWidget;
    /**
     * The pattern has no zone, so times are read in the device's default zone.
     * DateFormat.parse(String) ignores text after the seconds, so a trailing offset or fraction is
     * dropped, not rejected.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    public SmartParkingJSPlugin(Context context, EASEActivity activity, WebViewWidget webViewWidget) {
        this.context = context;
        this.activity = activity;
        this.webViewWidget = webViewWidget;
    }

    /**
     * Entry point for page JavaScript; WebView runs such methods on its own background thread, not
     * the UI thread.
     */
    @JavascriptInterface
    public void start(String startTime, String endTime, String licensePlate) {
        Log.d(PLUGIN_VARIABLE_NAME, "startSmartParkingSession: " + startTime + " to " + endTime + " for " + licensePlate);

        startParkingSession(startTime, endTime, licensePlate);
    }

    private void startParkingSession(String startTime, String endTime, String licensePlate) {
        try {
            // All three values must be non-blank; otherwise the call just logs and returns.
            if (startTime == null || endTime == null || licensePlate == null ||
                    startTime.trim().isEmpty() || endTime.trim().isEmpty() || licensePlate.trim().isEmpty()) {
                Log.e(PLUGIN_VARIABLE_NAME, "Invalid input parameters for parking session");
                return;
            }
            // Without a last known location nothing is started, since the service and the API job
            // both need coordinates.
            Location location = GeoLocationProvider.getLastLocation(context);
            if (location == null) {
                Log.e(PLUGIN_VARIABLE_NAME, "Could not get location");
                return;
            }
            // Malformed text throws ParseException, which is caught below, so the null checks that
            // follow are only a second guard.
            Date startDate = dateFormat.parse(startTime);
            Date endDate = dateFormat.parse(endTime);

            if (startDate == null || endDate == null) {
                Log.e(PLUGIN_VARIABLE_NAME, "Failed to parse dates: from=" + startTime + ", to=" + endTime);
                return;
            }
            // Measured from the given start, not from now: a start of 10:00 and an end of 12:00
            // give 7200 seconds even if the call arrives at 11:00.
            long durationSeconds = (endDate.getTime() - startDate.getTime()) / 1000;

            // Allow starting parking sessions that haven't ended yet (endTime is in the future)
            if (endDate.getTime() <= System.currentTimeMillis()) {
                Log.e(PLUGIN_VARIABLE_NAME, "End time is in the past: " + endTime);
                return;
            }
            
            // Check if start time is in the future
            long currentTime = System.currentTimeMillis();
            long startTimeMillis = startDate.getTime();
            // Both branches start the service and SmartParkingWorker at once; the future branch
            // also passes the start time so the service gets the scheduled extras, and it enqueues
            // a delayed worker tagged with the plate so update and stop can cancel it.
            if (startTimeMillis > currentTime) {
                // Start time is in the future, schedule the parking session to start at the specified time
                startParkingSessionImmediately(endTime, licensePlate, location, durationSeconds, startTimeMillis);
                
                // Also schedule a WorkManager task for the parking session start
                scheduleParkingSessionStart(context, licensePlate, startTimeMillis);

                Log.d(PLUGIN_VARIABLE_NAME, "Parking session scheduled for future start: " + startTime + " for " + licensePlate);
            } else {
                // Start time is now or in the past, start immediately
                startParkingSessionImmediately(endTime, licensePlate, location, durationSeconds);
                Log.d(PLUGIN_VARIABLE_NAME, "Parking session started immediately for: " + licensePlate);
            }

        } catch (ParseException e) {
            // Kept apart from the general catch so bad time strings get their own log message.
            Log.e(PLUGIN_VARIABLE_NAME, "Error parsing dates for parking session", e);
        } catch (Exception e) {
            // Any other failure on the start path ends here, and JavaScript is not told.
            Log.e(PLUGIN_VARIABLE_NAME, "Error starting the parking session", e);
        }
    }

    /**
     * Passing 0 means no scheduled extras are added to the Intent.
     */
    public void startParkingSessionImmediately(String endTime, String licensePlate, Location location, long durationSeconds) {
        startParkingSessionImmediately(endTime, licensePlate, location, durationSeconds, 0);
    }
    
    /**
     * Overloaded method that accepts scheduled start time
     * @param scheduledStartTimeMillis Optional scheduled start time in milliseconds (0 for immediate start)
     */
    public void startParkingSessionImmediately(String endTime, String licensePlate, Location location, long durationSeconds, long scheduledStartTimeMillis) {
        // Start the live activity service
        Intent serviceIntent = new Intent(this.context, LiveActivityService.class);
        // The "action" extra tells LiveActivityService which of start, update or stop to perform.
        serviceIntent.putExtra("action", "start");
        serviceIntent.putExtra("licensePlate", licensePlate);
        // The cast to int keeps the value exact only up to Integer.MAX_VALUE seconds, about 68
        // years.
        serviceIntent.putExtra("durationSeconds", (int) durationSeconds);
        serviceIntent.putExtra("latitude", location.getLatitude());
        serviceIntent.putExtra("longitude", location.getLongitude());
        serviceIntent.putExtra("dateTo", endTime);
        
        // Add scheduled start time if provided
        if (scheduledStartTimeMillis > 0) {
            // Only a positive time is sent, so the 0 passed by the short overload leaves both
            // scheduled extras out.
            serviceIntent.putExtra("scheduledStartTime", scheduledStartTimeMillis);
            serviceIntent.putExtra("scheduled", true);
        }

        // The first attempt depends on the API level, with API 33 (TIRAMISU) as the dividing line.
        try {
            // Android 13+ starts it as a foreground service, older versions as a regular service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.context.startForegroundService(serviceIntent);
                Log.d(PLUGIN_VARIABLE_NAME, "Started foreground service for Android 13+");
            } else {
                this.context.startService(serviceIntent);
                Log.d(PLUGIN_VARIABLE_NAME, "Started regular service for Android < 13");
            }
        } catch (Exception e) {
            Log.e(PLUGIN_VARIABLE_NAME, "Error starting service: " + e.getMessage(), e);
            
            // Fallback: try the opposite method if the first start fails
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.context.startService(serviceIntent);
                } else {
                    this.context.startForegroundService(serviceIntent);
                }
            } catch (Exception e2) {
                Log.e(PLUGIN_VARIABLE_NAME, "Fallback service start also failed: " + e2.getMessage(), e2);
            }
        }
        
        // Also schedule the smart parking API start API call
        SmartParkingWorker.scheduleStartWork(context, licensePlate, location.getLatitude(), location.getLongitude(), endTime);
        
        // The SmartParkingWorker start job above is scheduled whether or not either service start
        // succeeded.
        Log.d(PLUGIN_VARIABLE_NAME, "Started both notification service and smart parking API calls for: " + licensePlate);
    }

    @JavascriptInterface
    public void update(String startTime, String endTime, String licensePlate) {
        // The times are not parsed here; the service gets the raw strings as dateFrom and dateTo.
        Log.d(PLUGIN_VARIABLE_NAME, "updateSmartParkingSession: " + endTime + " for " + licensePlate);
        
        try {
            // Validate input parameters
            if (startTime == null || endTime == null || licensePlate == null || 
                startTime.trim().isEmpty() || endTime.trim().isEmpty() || licensePlate.trim().isEmpty()) {
                Log.e(PLUGIN_VARIABLE_NAME, "Invalid input parameters for parking session update");
                return;
            }

            // Cancel any existing WorkManager tasks before updating
            cancelScheduledWorkManagerTasks(licensePlate);
            
            // Cancel any existing parking start work
            SmartParkingWorker.cancelWorkForLicensePlate(context, licensePlate);
            
            // Send the parking session update to the service
            Intent serviceIntent = new Intent(context, LiveActivityService.class);
            serviceIntent.putExtra("action", "update");
            serviceIntent.putExtra("licensePlate", licensePlate);
            serviceIntent.putExtra("dateFrom", startTime);
            serviceIntent.putExtra("dateTo", endTime);
            // Uses plain startService on every API level, unlike the version branch in start.
            context.startService(serviceIntent);
            Log.d(PLUGIN_VARIABLE_NAME, "Parking session update request sent successfully for: " + licensePlate);

        } catch (Exception e) {
            Log.e(PLUGIN_VARIABLE_NAME, "Error updating parking session", e);
        }
    }

    @JavascriptInterface
    public void stop(String endTime, String licensePlate) {
        // Only the plate is required; endTime may be null and is passed on as dateTo unchanged.
        Log.d(PLUGIN_VARIABLE_NAME, "stopSmartParkingSession: " + endTime + " for " + licensePlate);
        
        try {
            // Validate input parameters
            if (licensePlate == null || licensePlate.trim().isEmpty()) {
                Log.e(PLUGIN_VARIABLE_NAME, "Invalid license plate for parking session stop");
                return;
            }

            // Cancel any existing WorkManager tasks (including start tasks)
            cancelScheduledWorkManagerTasks(licensePlate);
            
            // Cancel any existing start work first
            SmartParkingWorker.cancelWorkForLicensePlate(context, licensePlate);
            
            // Schedule stop smart parking API call
            // We need to get the parking ID from the session
            ParkingSessionManager sessionManager = new ParkingSessionManager(context);
            // When no stored session or no user id exists, no stop API call is scheduled, but the
            // service still gets the stop action.
            ParkingSessionManager.ParkingSession session = sessionManager.getSession(licensePlate);
            if (session != null) {
                String userId = getUserId();
                if (userId != null) {
                    // Integer division drops the milliseconds: user "u1", plate "AB123" and
                    // endTimeMillis 90500 give "u1-AB123-90".
                    String parkingId = userId + "-" + licensePlate + "-" + (session.endTimeMillis / 1000);
                    SmartParkingWorker.scheduleStopWork(context, licensePlate, parkingId);
                    Log.d(PLUGIN_VARIABLE_NAME, "Scheduled stop API call for session: " + parkingId);
                }
            }
            
            // Send the parking session stop to the service
            Intent serviceIntent = new Intent(context, LiveActivityService.class);
            serviceIntent.putExtra("action", "stop");
            serviceIntent.putExtra("licensePlate", licensePlate);
            serviceIntent.putExtra("dateTo", endTime);
            context.startService(serviceIntent);
            Log.d(PLUGIN_VARIABLE_NAME, "Parking session stop request sent successfully for: " + licensePlate);

        } catch (Exception e) {
            Log.e(PLUGIN_VARIABLE_NAME, "Error stopping parking session", e);
        }
    }

    /**
     * Cancels scheduled WorkManager tasks for a specific license plate.
     */
    private void cancelScheduledWorkManagerTasks(String licensePlate) {
        try {
            // Reached from update and stop before they touch the service, so a delayed start
            // cannot fire after the session changed.
            WorkManager workManager = WorkManager.getInstance(context);
            
            // Cancel by tag to ensure we get all related tasks
            String licensePlateTag = "license_plate_" + licensePlate;
            // Matches the per-plate tag added in scheduleParkingSessionStart; the plate is not
            // trimmed, so " AB1" and "AB1" give different tags.
            workManager.cancelAllWorkByTag(licensePlateTag);
            
            Log.d(PLUGIN_VARIABLE_NAME, "Cancelled scheduled WorkManager tasks for: " + licensePlate);
        } catch (Exception e) {
            Log.e(PLUGIN_VARIABLE_NAME, "Error cancelling scheduled WorkManager tasks for: " + licensePlate, e);
        }
    }

    /**
     * Schedules a WorkManager task to start the parking session at the specified time
     */
    private void scheduleParkingSessionStart(Context context, String licensePlate, long startTimeMillis) {
        try {
            long currentTime = System.currentTimeMillis();
            // A start 90 seconds away gives 90000 ms here and logs "90 seconds".
            long delayMillis = startTimeMillis - currentTime;

            Log.d(PLUGIN_VARIABLE_NAME, "=== Parking Session Start Scheduling ===");
            Log.d(PLUGIN_VARIABLE_NAME, "License Plate: " + licensePlate);
            Log.d(PLUGIN_VARIABLE_NAME, "Current Time: " + currentTime);
            Log.d(PLUGIN_VARIABLE_NAME, "Start Time: " + startTimeMillis);
            Log.d(PLUGIN_VARIABLE_NAME, "Delay: " + (delayMillis / 1000) + " seconds");
            Log.d(PLUGIN_VARIABLE_NAME, "=====================================");

            // Only the future branch calls this, but time passes between checks, so a negative
            // delay is set to zero and the work runs at once.
            if (delayMillis <= 0) {
                Log.w(PLUGIN_VARIABLE_NAME, "Start time is in the past, starting immediately");
                delayMillis = 0;
            }

            // The worker gets only the plate; duration, location and end time are not passed.
            Data inputData = new Data.Builder()
                    .putString("licensePlate", licensePlate)
                    .build();

            // The general tag groups all start jobs; the plate tag is what
            // cancelScheduledWorkManagerTasks uses.
            OneTimeWorkRequest startWork = new OneTimeWorkRequest.Builder(ParkingSessionStartWorker.class)
                    .setInputData(inputData)
                    .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                    .addTag("parking_session_start")
                    .addTag("license_plate_" + licensePlate)
                    .build();

            WorkManager.getInstance(context).enqueue(startWork);

            Log.d(PLUGIN_VARIABLE_NAME, "Scheduled parking session start for " + licensePlate + " in " + (delayMillis / 1000) + " seconds");
        } catch (Exception e) {
            Log.e(PLUGIN_VARIABLE_NAME, "Error scheduling parking session start for: " + licensePlate, e);
        }
    }


    /**
     * Helper method to get user ID
     */
    private String getUserId() {
        // Builds a new credentials manager on each call; a null return makes stop skip its API
        // call.
        try {
            EvteVexCredentialsManager credentialsManager = new EvteVexCredentialsManager(context);
            return credentialsManager.getUserId(Types.Permission.REGISTERED_USER);
        } catch (Exception e) {
            Log.e(PLUGIN_VARIABLE_NAME, "Error getting user ID", e);
            return null;
        }
    }
}
