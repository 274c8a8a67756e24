/*
 * WorkManager job that starts a scheduled parking timer. It reads the license plate from its input
 * data and starts LiveActivityService with the action "startTimer" and that plate. It returns
 * failure when the plate is missing or when any step throws, and success once the service start
 * has been requested.
 */
package com.garlaro.android.ease.widget.view.webviewplugins;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Worker for starting scheduled parking sessions
 */
public class ParkingSessionStartWorker extends Worker {
    private static final String TAG = "ParkingSessionStartWorker";
    /**
     * Must match the key used in the input data when this work is enqueued, or every run fails.
     */
    private static final String KEY_LICENSE_PLATE = "licensePlate";

    public ParkingSessionStartWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        try {
            // Enhanced logging with timestamps
            long currentTime = System.currentTimeMillis();
            SimpleDateFormat logFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            
            Log.d(TAG, "=== Parking Session Start Worker Execution ===");
            Log.d(TAG, "Worker executed at: " + logFormat.format(new Date(currentTime)));
            Log.d(TAG, "Worker executed at (ms): " + currentTime);
            Log.d(TAG, "=============================================");

            // Get license plate from input data
            String licensePlate = getInputData().getString(KEY_LICENSE_PLATE);
            // A missing plate gives failure, which WorkManager does not retry.
            if (licensePlate == null) {
                Log.e(TAG, "Missing license plate for parking session start");
                return Result.failure();
            }

            Log.d(TAG, "Starting scheduled parking session for: " + licensePlate);

            Intent intent = new Intent(getApplicationContext(), LiveActivityService.class);
            intent.putExtra("action", "startTimer");
            intent.putExtra("licensePlate", licensePlate);
            // Any exception from starting the service is caught below and turns into a failure
            // result.
            getApplicationContext().startService(intent);

            Log.d(TAG, "Successfully triggered parking session start for: " + licensePlate);
            // Success means only that the start request was sent; the service's own work is not
            // awaited.
            return Result.success();

        } catch (Exception e) {
            Log.e(TAG, "Error starting scheduled parking session", e);
            return Result.failure();
        }
    }
}
