/*
 * Runs the start, update and stop calls of a smart-parking session as background WorkManager jobs
 * that POST JSON to a server. The static schedule methods pack a work type, licence plate and
 * session data into input Data and enqueue one-time requests. doWork reads the type back and hands
 * off to one of three handlers. Each handler reads the stored parking session and the user ID, and
 * the update and stop handlers also take a fresh location. Each builds a ParkingSessionRequest,
 * sends it through makeHttpRequest and parses a ParkingSessionResponse. Start and update runs each
 * enqueue the next update with a delay taken from next_sample, so updates form a self-renewing
 * chain until the session is gone or dismissed, or the work is cancelled by tag.
 */
package com.garlaro.android.ease.widget.view.webviewplugins;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garlaro.android.ease.data.GeoLocationProvider;
import com.garlaro.android.ease.data.fabric.Types;
import com.evtevex.android.apiclient.EvteVexCredentialsManager;
import com.evtevex.beta.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Unified worker for all smart parking API calls (start, update, stop)
 */
public class SmartParkingWorker extends Worker {

    /**
     * Shared by the worker and its static schedule and cancel methods, so every log line from this
     * flow can be filtered under one tag.
     */
    private static final String TAG = "SmartParkingWorker";

    // Work types
    public static final String WORK_TYPE_START = "start";
    /**
     * doWork matches the stored work_type against these three strings exactly. Any other string,
     * including a missing key, ends the work with failure and no retry.
     */
    public static final String WORK_TYPE_UPDATE = "update";
    public static final String WORK_TYPE_STOP = "stop";

    /**
     * Looks the URL string resource up by name at run time. getIdentifier returns 0 when no such
     * resource exists, getString(0) then throws, and the catch returns the built-in host instead.
     * It runs on every request, so the lookup repeats for each call.
     */
    private String getApiBaseUrl() {
        try {
            int resourceId = getApplicationContext().getResources().getIdentifier(
                    "SMART_PARKING_API_URL", "string", getApplicationContext().getPackageName());
            return getApplicationContext().getString(resourceId);
        } catch (Exception e) {
            Log.e(TAG, "Error getting API base URL from resources, using fallback", e);
            return "https://smart-move.parking.example";
        }
    }

    // API endpoints
    private static final String START_ENDPOINT = "/smart-move/start/v1";
    /**
     * Each endpoint is appended directly to the base URL in makeHttpRequest, so the base must not
     * end with a slash or the path gets a double slash.
     */
    private static final String UPDATE_ENDPOINT = "/smart-move/update/v1";
    private static final String STOP_ENDPOINT = "/smart-move/stop/v1";

    // Input data keys
    private static final String KEY_WORK_TYPE = "work_type";
    /**
     * These keys tie the schedule methods that write the input Data to the handlers that read it.
     * Start work carries plate, latitude, longitude and date_to. Update work carries plate,
     * session ID and date_to. Stop work carries plate and session ID.
     */
    private static final String KEY_LICENSE_PLATE = "license_plate";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_DATE_TO = "date_to";
    private static final String KEY_SESSION_ID = "session_id";

    // Helper class for API responses
    private static class ApiResponse {
        /**
         * Reduced result of a start or update call: whether status was success, the session ID to
         * carry forward, and the delay in seconds before the next update.
         */
        private final boolean success;
        private final String sessionId;
        private final int nextSampleSeconds;

        public ApiResponse(boolean success, String sessionId, int nextSampleSeconds) {
            this.success = success;
            this.sessionId = sessionId;
            this.nextSampleSeconds = nextSampleSeconds;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getSessionId() {
            return sessionId;
        }

        public int getNextSampleSeconds() {
            return nextSampleSeconds;
        }
    }


    // JSON data classes
    public static class ParkingSessionRequest {
        /**
         * Jackson writes each field under its snake_case name. With the default ObjectMapper used
         * here, fields left null are written as JSON null, so a start request carries null
         * location_update and start_time.
         */
        @JsonProperty("user_id")
        public String userId;

        @JsonProperty("license_plate")
        public String licensePlate;

        @JsonProperty("timestamp")
        public String timestamp;

        /**
         * Where and when the car was parked, taken from the stored session when one is found.
         */
        @JsonProperty("parking_spot")
        public ParkingSpot parkingSpot;

        /**
         * The device position at the moment of the call; only update and stop requests fill it in.
         */
        @JsonProperty("location_update")
        public LocationUpdate locationUpdate;

        // Set by update and stop requests
        @JsonProperty("start_time")
        public String startTime;
    }

    /**
     * Same fields as LocationUpdate; the request uses this type for parking_spot and the other for
     * location_update.
     */
    public static class ParkingSpot {
        @JsonProperty("coordinates")
        public Coordinates coordinates;

        @JsonProperty("timestamp")
        public String timestamp;

        @JsonProperty("activity")
        public ActivityData activity;
    }

    public static class LocationUpdate {
        @JsonProperty("coordinates")
        public Coordinates coordinates;

        @JsonProperty("timestamp")
        public String timestamp;

        @JsonProperty("activity")
        public ActivityData activity;
    }

    /**
     * location_accuracy is a free string, and every request built in this class sets it to fine.
     */
    public static class Coordinates {
        @JsonProperty("latitude")
        public double latitude;

        @JsonProperty("longitude")
        public double longitude;

        @JsonProperty("location_accuracy")
        public String locationAccuracy;
    }

    /**
     * Every request built in this class sends type UNKNOWN with confidence 0.0.
     */
    public static class ActivityData {
        @JsonProperty("type")
        public String type;

        @JsonProperty("confidence")
        public double confidence;
    }

    /**
     * Only a status exactly equal to success counts as success. next_sample is boxed so a missing
     * value reads as null and the callers can substitute a default. By default, Jackson throws on
     * any JSON property not declared here, and the callers catch that as a failed call.
     */
    public static class ParkingSessionResponse {
        @JsonProperty("status")
        public String status;

        @JsonProperty("next_sample")
        public Integer nextSample;

        @JsonProperty("call_to_action")
        public CallToAction callToAction;
    }

    /**
     * Both fields are strings compared case-insensitively in handleCallToAction. A warning needs
     * action STOP or WARNING together with confidence HIGH.
     */
    public static class CallToAction {
        @JsonProperty("action")
        public String action;

        @JsonProperty("confidence")
        public String confidence;
    }

    // ISO 8601 format for timestamps, in UTC as the 'Z' says; one per worker, as workers run on
    // several threads at once
    private final SimpleDateFormat ISO8601_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    {
        // Without UTC here the formatter would print device-local time while still appending a
        // literal Z.
        ISO8601_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * WorkManager's default factory builds workers through this two-argument constructor, so its
     * signature has to stay as it is.
     */
    public SmartParkingWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Chooses the handler by work type. An unknown type fails for good, while an exception
     * escaping a handler asks WorkManager to run the same input again later under its backoff
     * policy.
     */
    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "SmartParkingWorker executing");

        try {
            Data inputData = getInputData();
            String workType = inputData.getString(KEY_WORK_TYPE);

            if (WORK_TYPE_START.equals(workType)) {
                return handleStartWork(inputData);
            } else if (WORK_TYPE_UPDATE.equals(workType)) {
                return handleUpdateWork(inputData);
            } else if (WORK_TYPE_STOP.equals(workType)) {
                return handleStopWork(inputData);
            } else {
                Log.e(TAG, "Unknown work type: " + workType);
                return Result.failure();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error executing SmartParkingWorker", e);
            return Result.retry();
        }
    }

    /**
     * Sends the start call, then chains the first update. A missing latitude or longitude reads as
     * 0.0. A missing stored session or user ID fails the work before anything is sent, and in that
     * case no update is scheduled.
     */
    private Result handleStartWork(Data inputData) {
        String licensePlate = inputData.getString(KEY_LICENSE_PLATE);
        double latitude = inputData.getDouble(KEY_LATITUDE, 0.0);
        double longitude = inputData.getDouble(KEY_LONGITUDE, 0.0);
        String dateTo = inputData.getString(KEY_DATE_TO);

        Log.d(TAG, String.format("Executing START work for %s at lat:%f, lng:%f, until:%s",
                licensePlate, latitude, longitude, dateTo));

        // Check if session still exists
        ParkingSessionManager sessionManager = new ParkingSessionManager(getApplicationContext());
        // ParkingSessionManager stores sessions by licence plate, so the plate in the input Data
        // must match the one used when the session was saved.
        ParkingSessionManager.ParkingSession session = sessionManager.getSession(licensePlate);

        if (session == null) {
            Log.e(TAG, "No parking session found for: " + licensePlate);
            return Result.failure();
        }

        // Get user ID
        String userId = getUserId();
        // Only the user ID is required here; a null token is passed on as is.
        String authToken = getAuthToken();

        if (userId == null) {
            Log.e(TAG, "No user ID available");
            return Result.failure();
        }

        // Call start API ONCE and get response
        ApiResponse response = callStartApi(userId, licensePlate, latitude, longitude, authToken);

        // Schedule next update based on API response
        int nextSampleSeconds = response.isSuccess() ? response.getNextSampleSeconds() : 300; // default 5 min

        // Use session ID from response if provided, otherwise generate one
        String sessionId = response.getSessionId() != null ? response.getSessionId() : "session_" + System.currentTimeMillis();

        // Always schedule next update - do not make dependent on start API success
        scheduleUpdateWork(getApplicationContext(), licensePlate, sessionId, dateTo, nextSampleSeconds);

        // Both branches return success, so WorkManager never reruns a failed start. The update
        // already enqueued carries the session forward, and a retry would enqueue a second update
        // chain. For example, status success with next_sample 120 schedules the update in 120 s,
        // while a network failure schedules it in 300 s.
        if (response.isSuccess()) {
            Log.d(TAG, "Start API call successful for: " + licensePlate);
            return Result.success();
        } else {
            Log.e(TAG, "Start API call failed, but continuing with next update in " + nextSampleSeconds + " seconds");
            // Still return success to continue the workflow - start failure should not stop periodic updates
            return Result.success();
        }
    }

    /**
     * One link of the update chain: each full pass sends one update and enqueues the next. The
     * chain ends when the stored session is gone or dismissed, which returns success so nothing
     * reruns, or when no user ID is found, which returns failure.
     */
    private Result handleUpdateWork(Data inputData) {
        String licensePlate = inputData.getString(KEY_LICENSE_PLATE);
        String sessionId = inputData.getString(KEY_SESSION_ID);
        String dateTo = inputData.getString(KEY_DATE_TO);

        // Check if session still exists and is not dismissed
        ParkingSessionManager sessionManager = new ParkingSessionManager(getApplicationContext());
        ParkingSessionManager.ParkingSession session = sessionManager.getSession(licensePlate);

        // Returning here without scheduling is what ends the chain from inside. Cancelling by tag
        // is the only other way to end it.
        if (session == null || session.isDismissed) {
            Log.d(TAG, "Session no longer exists or is dismissed for: " + licensePlate);
            return Result.success(); // Don't retry
        }

        // Get current location for update
        Location currentLocation = GeoLocationProvider.getInstance()
            .getCurrentLocation(getApplicationContext(), null);

        // A retry reruns this same request with the same input later, and no next update is
        // enqueued on this path, so the chain is not duplicated.
        if (currentLocation == null) {
            Log.e(TAG, "Could not get current location for update");
            return Result.retry(); // Try again later
        }

        Log.d(TAG, String.format("Executing UPDATE work for session %s, license %s at lat:%f, lng:%f",
                sessionId, licensePlate, currentLocation.getLatitude(), currentLocation.getLongitude()));

        // Get user ID
        String userId = getUserId();
        String authToken = getAuthToken();

        if (userId == null) {
            Log.e(TAG, "No user ID available");
            return Result.failure();
        }

        // Call update API
        ApiResponse response = callUpdateApi(userId, sessionId, licensePlate,
                currentLocation.getLatitude(), currentLocation.getLongitude(), authToken);

        // Schedule next update based on API response
        int nextSampleSeconds = response.isSuccess() ? response.getNextSampleSeconds() : 60; // default 1 min

        // Always schedule next update regardless of API success/failure
        scheduleUpdateWork(getApplicationContext(), licensePlate, sessionId, dateTo, nextSampleSeconds);

        // For example, status success with next_sample 45 waits 45 s. Success without next_sample
        // waits 300 s. A failed status, network error or unparseable body waits 60 s.
        if (response.isSuccess()) {
            Log.d(TAG, "Update API call successful for: " + licensePlate);
        } else {
            Log.e(TAG, "Update API call failed, but continuing with next update in " + nextSampleSeconds + " seconds");
        }

        // The call was attempted and the next link is already queued, so returning retry here
        // would double the chain.
        return Result.success();
    }

    /**
     * Sends a single stop call without first checking the stored session; callStopApi falls back
     * to the current time and position when none is found. Only a missing user ID (failure) or a
     * missing location (retry) ends the work before the call, and any API outcome returns success.
     */
    private Result handleStopWork(Data inputData) {
        String licensePlate = inputData.getString(KEY_LICENSE_PLATE);
        String sessionId = inputData.getString(KEY_SESSION_ID);

        Log.d(TAG, String.format("Executing STOP work for session %s, license %s", sessionId, licensePlate));

        // Get user ID
        String userId = getUserId();
        String authToken = getAuthToken();

        if (userId == null) {
            Log.e(TAG, "No user ID available");
            return Result.failure();
        }

        // Get current location for stop update
        Location currentLocation = GeoLocationProvider.getInstance()
            .getCurrentLocation(getApplicationContext(), null);

        if (currentLocation == null) {
            Log.e(TAG, "Could not get current location for stop");
            return Result.retry(); // Try again later
        }

        // Call stop API
        boolean success = callStopApi(userId, sessionId, licensePlate,
                currentLocation.getLatitude(), currentLocation.getLongitude(), authToken);

        if (success) {
            Log.d(TAG, "Stop API call successful for session: " + sessionId);
        } else {
            Log.e(TAG, "Stop API call failed for session: " + sessionId);
        }

        // For stop work, we don't retry even if API call fails
        return Result.success();
    }

    /**
     * Call the start API and return the response including next_sample
     */
    private ApiResponse callStartApi(String userId, String licensePlate, double latitude, double longitude, String authToken) {
        // Every path returns an ApiResponse instead of throwing. A null body from makeHttpRequest
        // or a parse error gives success false with a 300 s delay. On all three paths the session
        // ID in the result is built from the current time.
        try {
            ParkingSessionRequest request = new ParkingSessionRequest();
            request.userId = userId;
            request.licensePlate = licensePlate;
            request.timestamp = ISO8601_FORMAT.format(new Date());

            // Get the session start timestamp from ParkingSessionManager
            ParkingSessionManager sessionManager = new ParkingSessionManager(getApplicationContext());
            // parkingSpotTimestamp is handed to new Date, which reads it as epoch milliseconds, so
            // the stored value must be in that unit.
            ParkingSessionManager.ParkingSession session = sessionManager.getSession(licensePlate);

            // Parking spot with session start timestamp
            request.parkingSpot = new ParkingSpot();
            request.parkingSpot.coordinates = new Coordinates();
            request.parkingSpot.coordinates.latitude = latitude;
            request.parkingSpot.coordinates.longitude = longitude;
            request.parkingSpot.coordinates.locationAccuracy = "fine";

            // Use session start timestamp for parking_spot.timestamp
            if (session != null) {
                request.parkingSpot.timestamp = ISO8601_FORMAT.format(new Date(session.parkingSpotTimestamp));
            } else {
                // Fallback to current time only if session not found
                request.parkingSpot.timestamp = ISO8601_FORMAT.format(new Date());
            }
            request.parkingSpot.activity = new ActivityData();
            request.parkingSpot.activity.type = "UNKNOWN";
            request.parkingSpot.activity.confidence = 0.0;

            // Make API call
            String responseJson = makeHttpRequest(START_ENDPOINT, request, authToken);

            if (responseJson == null) {
                Log.e(TAG, "Start API returned null response - network error");
                // Return default values so the workflow continues
                return new ApiResponse(false, "session_" + System.currentTimeMillis(), 300);
            }

            ObjectMapper mapper = new ObjectMapper();
            // A body that is not valid JSON, is empty, or has an undeclared property throws here.
            // It then lands in the catch below with the same defaults as a network error.
            ParkingSessionResponse response = mapper.readValue(responseJson, ParkingSessionResponse.class);

            Log.d(TAG, "Start API response: " + responseJson);

            // For example, status success with next_sample 90 gives success with a 90 s delay.
            // Status error gives false, and handleStartWork then waits 300 s whatever next_sample
            // said.
            return new ApiResponse(
                "success".equals(response.status),
                "session_" + System.currentTimeMillis(),
                response.nextSample != null ? response.nextSample : 300
            );

        } catch (Exception e) {
            Log.e(TAG, "Error calling start API - will continue with default values", e);
            // Return default values but don't fail completely
            return new ApiResponse(false, "session_" + System.currentTimeMillis(), 300);
        }
    }

    /**
     * Call the update API and return the response including next_sample
     */
    private ApiResponse callUpdateApi(String userId, String sessionId, String licensePlate,
                                    double latitude, double longitude, String authToken) {
        // start_time and parking_spot come from the stored session, and location_update from the
        // fresh fix. With no stored session, all of them fall back to the current time and the
        // coordinates passed in. Errors return success false with a 60 s delay and the incoming
        // session ID.
        try {
            ParkingSessionRequest request = new ParkingSessionRequest();
            request.userId = userId;
            request.licensePlate = licensePlate;
            request.timestamp = ISO8601_FORMAT.format(new Date());

            // Get the session start timestamp and location from ParkingSessionManager
            ParkingSessionManager sessionManager = new ParkingSessionManager(getApplicationContext());
            // This is a second read after the one in handleUpdateWork, so it can be null if the
            // session is removed between the two reads.
            ParkingSessionManager.ParkingSession session = sessionManager.getSession(licensePlate);

            // Use PARKING DETECTED timestamp as start_time for session correlation
            if (session != null) {
                request.startTime = ISO8601_FORMAT.format(new Date(session.parkingSpotTimestamp));
            } else {
                // Fallback to current time only if session not found
                request.startTime = ISO8601_FORMAT.format(new Date());
            }

            // Parking spot (same data but potentially updated coordinates)
            request.parkingSpot = new ParkingSpot();
            request.parkingSpot.coordinates = new Coordinates();

            // Use session location if available, otherwise current location
            if (session != null) {
                request.parkingSpot.coordinates.latitude = session.latitude;
                request.parkingSpot.coordinates.longitude = session.longitude;
                request.parkingSpot.timestamp = ISO8601_FORMAT.format(new Date(session.parkingSpotTimestamp));
            } else {
                request.parkingSpot.coordinates.latitude = latitude;
                request.parkingSpot.coordinates.longitude = longitude;
                request.parkingSpot.timestamp = ISO8601_FORMAT.format(new Date());
            }
            request.parkingSpot.coordinates.locationAccuracy = "fine";
            request.parkingSpot.activity = new ActivityData();
            request.parkingSpot.activity.type = "UNKNOWN";
            request.parkingSpot.activity.confidence = 0.0;

            // Current location update
            request.locationUpdate = new LocationUpdate();
            request.locationUpdate.coordinates = new Coordinates();
            request.locationUpdate.coordinates.latitude = latitude;
            request.locationUpdate.coordinates.longitude = longitude;
            request.locationUpdate.coordinates.locationAccuracy = "fine";
            request.locationUpdate.timestamp = ISO8601_FORMAT.format(new Date());
            request.locationUpdate.activity = new ActivityData();
            request.locationUpdate.activity.type = "UNKNOWN";
            request.locationUpdate.activity.confidence = 0.0;

            // Make API call
            String responseJson = makeHttpRequest(UPDATE_ENDPOINT, request, authToken);

            if (responseJson == null) {
                Log.e(TAG, "Update API returned null response - network error");
                // Return default values so the workflow continues
                return new ApiResponse(false, sessionId, 60);
            }

            ObjectMapper mapper = new ObjectMapper();
            // Parsed before handleCallToAction runs, so a warning is shown only for a body that
            // parses completely.
            ParkingSessionResponse response = mapper.readValue(responseJson, ParkingSessionResponse.class);

            Log.d(TAG, "Update API response: " + responseJson);

            // Handle call_to_action if present
            handleCallToAction(response, licensePlate, sessionManager, session);

            // handleCallToAction catches its own errors, so a notification problem never changes
            // the delay. Success without next_sample gives 300 s here, not the 60 s used for
            // failures.
            return new ApiResponse(
                "success".equals(response.status),
                sessionId,
                response.nextSample != null ? response.nextSample : 300
            );

        } catch (Exception e) {
            Log.e(TAG, "Error calling update API - will continue with default values", e);
            // Return default values but don't fail completely
            return new ApiResponse(false, sessionId, 60);
        }
    }

    /**
     * Handle call_to_action responses from update API
     */
    private void handleCallToAction(ParkingSessionResponse response, String licensePlate,
                                  ParkingSessionManager sessionManager,
                                  ParkingSessionManager.ParkingSession session) {
        // Shows the warning only when the session passed in is non-null and its warningReceived
        // flag is false, then calls markWarningAsReceived for the plate. A null session or a set
        // flag only logs. Any exception is logged and swallowed so the update result is
        // unaffected.
        try {
            if (response.callToAction != null) {
                String action = response.callToAction.action;
                String confidence = response.callToAction.confidence;

                Log.d(TAG, "Call to action received: " + action + " with confidence: " + confidence);

                // Check if we should show warning notification
                if (("STOP".equalsIgnoreCase(action) || "WARNING".equalsIgnoreCase(action)) &&
                    "HIGH".equalsIgnoreCase(confidence)) {

                    // Only show warning if it hasn't been shown before
                    if (session != null && !session.warningReceived) {
                        // Show smart parking warning notification
                        showSmartParkingWarningNotification(licensePlate);

                        // Mark warning as received
                        sessionManager.markWarningAsReceived(licensePlate);

                        Log.d(TAG, "Showed smart parking warning notification for: " + licensePlate);
                    } else {
                        Log.d(TAG, "Warning already shown for session: " + licensePlate);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling call to action for: " + licensePlate, e);
        }
    }

    /**
     * Show smart parking warning notification
     */
    private void showSmartParkingWarningNotification(String licensePlate) {
        // The channel is ensured first, because the system drops a notification posted to a
        // channel that does not exist.
        try {
            // Create notification channel if needed
            createSmartParkingNotificationChannel();

            // Create intent to launch the app when notification is tapped
            Intent launchIntent = getApplicationContext().getPackageManager()
                    .getLaunchIntentForPackage(getApplicationContext().getPackageName());
            PendingIntent pendingIntent = null;
            if (launchIntent != null) {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
                // warning, and FLAG_IMMUTABLE keeps receivers from altering the launch intent. If
                // the package has no launch activity, the notification is posted without a tap
                // action.
                pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(),
                        0,
                        launchIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // This channel ID must match the one created in createSmartParkingNotificationChannel,
            // or the notification is not shown.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    getApplicationContext(), "smart_parking_channel")
                    .setSmallIcon(R.drawable.ic_star_white)
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_normal))
                    .setContentTitle("ParkingApp")
                    .setContentText(getApplicationContext().getString(R.string.smart_parking_notification_warning))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER);

            // Set PendingIntent if available
            if (pendingIntent != null) {
                builder.setContentIntent(pendingIntent);
            }

            NotificationManager notificationManager =
                    (NotificationManager) getApplicationContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // The ID comes from the clock, so each warning gets a new ID and does not replace
                // an earlier one. For example, 5,000,000,000 ms modulo 2,147,483,647 gives
                // 705,032,706, which fits in an int.
                int notificationId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
                notificationManager.notify(notificationId, builder.build());
                Log.d(TAG, "Smart parking warning notification shown with ID: " + notificationId);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error showing smart parking warning notification", e);
        }
    }

    /**
     * Create notification channel for smart parking notifications
     */
    private void createSmartParkingNotificationChannel() {
        // Creates the channel only when getNotificationChannel finds none, so changes to the name,
        // importance or description below do not reach devices that already have the channel.
        try {
            NotificationManager notificationManager =
                    (NotificationManager) getApplicationContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel("smart_parking_channel");
                if (channel == null) {
                    channel = new NotificationChannel(
                            "smart_parking_channel",
                            "Smart Parking",
                            NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("Smart parking notifications");
                    notificationManager.createNotificationChannel(channel);
                    Log.d(TAG, "Created smart parking notification channel");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error creating smart parking notification channel", e);
        }
    }

    /**
     * Builds the same request shape as callUpdateApi and reports only whether status equals
     * success. A null body, a parse error and any exception all give false, which handleStopWork
     * logs and then ignores.
     */
    private boolean callStopApi(String userId, String sessionId, String licensePlate,
                              double latitude, double longitude, String authToken) {
        try {
            ParkingSessionRequest request = new ParkingSessionRequest();
            request.userId = userId;
            request.licensePlate = licensePlate;
            request.timestamp = ISO8601_FORMAT.format(new Date());

            // Get the session start timestamp and location from ParkingSessionManager
            ParkingSessionManager sessionManager = new ParkingSessionManager(getApplicationContext());
            ParkingSessionManager.ParkingSession session = sessionManager.getSession(licensePlate);

            // Use PARKING DETECTED timestamp as start_time for session correlation
            if (session != null) {
                request.startTime = ISO8601_FORMAT.format(new Date(session.parkingSpotTimestamp));
            } else {
                // Fallback to current time only if session not found
                request.startTime = ISO8601_FORMAT.format(new Date());
            }

            // Parking spot (same data but potentially updated coordinates)
            request.parkingSpot = new ParkingSpot();
            request.parkingSpot.coordinates = new Coordinates();

            // Use session location if available, otherwise current location
            if (session != null) {
                request.parkingSpot.coordinates.latitude = session.latitude;
                request.parkingSpot.coordinates.longitude = session.longitude;
                request.parkingSpot.timestamp = ISO8601_FORMAT.format(new Date(session.parkingSpotTimestamp));
            } else {
                request.parkingSpot.coordinates.latitude = latitude;
                request.parkingSpot.coordinates.longitude = longitude;
                request.parkingSpot.timestamp = ISO8601_FORMAT.format(new Date());
            }
            request.parkingSpot.coordinates.locationAccuracy = "fine";
            request.parkingSpot.activity = new ActivityData();
            request.parkingSpot.activity.type = "UNKNOWN";
            request.parkingSpot.activity.confidence = 0.0;

            // Current location update
            request.locationUpdate = new LocationUpdate();
            request.locationUpdate.coordinates = new Coordinates();
            request.locationUpdate.coordinates.latitude = latitude;
            request.locationUpdate.coordinates.longitude = longitude;
            request.locationUpdate.coordinates.locationAccuracy = "fine";
            request.locationUpdate.timestamp = ISO8601_FORMAT.format(new Date());
            request.locationUpdate.activity = new ActivityData();
            request.locationUpdate.activity.type = "UNKNOWN";
            request.locationUpdate.activity.confidence = 0.0;

            // Make API call
            String responseJson = makeHttpRequest(STOP_ENDPOINT, request, authToken);

            if (responseJson == null) {
                Log.e(TAG, "Stop API returned null response - network error");
                return false; // Stop API failure is acceptable
            }

            ObjectMapper mapper = new ObjectMapper();
            ParkingSessionResponse response = mapper.readValue(responseJson, ParkingSessionResponse.class);

            Log.d(TAG, "Stop API response: " + responseJson);

            return "success".equals(response.status);

        } catch (Exception e) {
            Log.e(TAG, "Error calling stop API - ignoring error", e);
            return false; // Stop API failure is acceptable
        }
    }

    /**
     * POSTs the request as JSON and returns the response body with its lines joined without
     * separators. On any failure it returns null: a bad URL, a timeout, an I/O error, or a non-2xx
     * status, whose IOException is caught by the catch below. Callers therefore test for null
     * rather than catching.
     */
    private String makeHttpRequest(String endpoint, ParkingSessionRequest request, String authToken) throws IOException {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(getApiBaseUrl() + endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");

            // With a null or empty token the header is left out and the request goes without
            // authorisation.
            if (authToken != null && !authToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + authToken);
            }

            // Output must be enabled before getOutputStream is called, and enabling it also makes
            // the connection send a request body.
            connection.setDoOutput(true);
            // A connect taking over 10 s, or a read that stalls for 30 s, throws and ends in a
            // null return.
            connection.setConnectTimeout(10000); // 10 seconds
            connection.setReadTimeout(30000); // 30 seconds

            // Write request body
            ObjectMapper mapper = new ObjectMapper();
            String requestBody = mapper.writeValueAsString(request);

            Log.d(TAG, "API Request to " + endpoint + ": " + requestBody);

            // getResponseCode below completes the send and reads the status line, so the body must
            // be fully written before it.
            OutputStream os = connection.getOutputStream();
            os.write(requestBody.getBytes("UTF-8"));

            int responseCode = connection.getResponseCode();
            Log.d(TAG, "API Response code: " + responseCode);

            // For example, 200 reads the input stream and returns the body, while 401 or 500 reads
            // the error stream and throws, which becomes a null return.
            if (responseCode >= 200 && responseCode < 300) {
                // Success - read response
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine);
                }
                br.close();
                return response.toString();
            } else {
                // Error
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                StringBuilder errorResponse = new StringBuilder();
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    errorResponse.append(responseLine);
                }
                br.close();
                Log.e(TAG, "API Error response: " + errorResponse.toString());
                throw new IOException("HTTP " + responseCode + ": " + errorResponse.toString());
            }

        } catch (Exception e) {
            Log.e(TAG, "Network error: " + e.getMessage(), e);
            // Return null instead of throwing exception to continue workflow
            return null;
        } finally {
            // Runs on every path, including the null return from the catch.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "Error disconnecting connection", e);
                }
            }
        }
    }

    /**
     * Returns null on any exception, and each handler treats a null user ID as a permanent
     * failure.
     */
    private String getUserId() {
        try {
            EvteVexCredentialsManager credentialsManager =
                new EvteVexCredentialsManager(getApplicationContext());
            return credentialsManager.getUserId(Types.Permission.REGISTERED_USER);
        } catch (Exception e) {
            Log.e(TAG, "Error getting user ID", e);
            return null;
        }
    }

    /**
     * Unlike getUserId, a null result here does not stop the work.
     */
    private String getAuthToken() {
        try {
            // The stored session of the registered user; without one the request goes out with no
            // Authorization header.
            return new EvteVexCredentialsManager(getApplicationContext()).getSessionId(Types.Permission.REGISTERED_USER);
        } catch (Exception e) {
            Log.e(TAG, "Error getting auth token", e);
        }
        return null;
    }

    /**
     * Schedule start work - calls start API with the given location
     */
    public static void scheduleStartWork(Context context, String licensePlate, double latitude, double longitude, String dateTo) {
        // Start work has no delay and needs only a network connection. Each call enqueues a
        // separate request, and each start that runs begins its own update chain. The plate tag
        // lets cancelWorkForLicensePlate remove it before it runs.
        Data inputData = new Data.Builder()
            .putString(KEY_WORK_TYPE, WORK_TYPE_START)
            .putString(KEY_LICENSE_PLATE, licensePlate)
            .putDouble(KEY_LATITUDE, latitude)
            .putDouble(KEY_LONGITUDE, longitude)
            .putString(KEY_DATE_TO, dateTo)
            .build();

        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SmartParkingWorker.class)
            .setInputData(inputData)
            .setConstraints(constraints)
            .addTag("smart_parking_start")
            .addTag("license_plate_" + licensePlate)
            .build();

        WorkManager.getInstance(context).enqueue(workRequest);
        Log.d(TAG, "Scheduled START work for: " + licensePlate);
    }

    /**
     * Schedule update work - calls update API with current location after specified delay
     */
    public static void scheduleUpdateWork(Context context, String licensePlate, String sessionId, String dateTo, int delaySeconds) {
        // Called by the handlers to add each link of the chain. The delay counts from enqueueing,
        // and the network and battery-not-low constraints can hold the run back further. For
        // example, a 300 s delay on a low battery waits until the battery is no longer low.
        Data inputData = new Data.Builder()
            .putString(KEY_WORK_TYPE, WORK_TYPE_UPDATE)
            .putString(KEY_LICENSE_PLATE, licensePlate)
            .putString(KEY_SESSION_ID, sessionId)
            .putString(KEY_DATE_TO, dateTo)
            .build();

        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SmartParkingWorker.class)
            .setInputData(inputData)
            .setConstraints(constraints)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .addTag("smart_parking_update")
            .addTag("session_" + sessionId)
            .addTag("license_plate_" + licensePlate)
            .build();

        WorkManager.getInstance(context).enqueue(workRequest);
        Log.d(TAG, String.format("Scheduled UPDATE work for session %s in %d seconds", sessionId, delaySeconds));
    }

    /**
     * Schedule stop work - calls stop API with current parking data
     */
    public static void scheduleStopWork(Context context, String licensePlate, String sessionId) {
        // Stop work carries neither smart_parking_start nor smart_parking_update, so cancelAllWork
        // and cleanupAllWork leave it queued. It does carry the session and plate tags, so
        // cancelSessionWork or cancelWorkForLicensePlate called afterwards would remove it too.
        // Cancel the update chain before scheduling the stop.
        Data inputData = new Data.Builder()
            .putString(KEY_WORK_TYPE, WORK_TYPE_STOP)
            .putString(KEY_LICENSE_PLATE, licensePlate)
            .putString(KEY_SESSION_ID, sessionId)
            .build();

        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SmartParkingWorker.class)
            .setInputData(inputData)
            .setConstraints(constraints)
            .addTag("smart_parking_stop")
            .addTag("session_" + sessionId)
            .addTag("license_plate_" + licensePlate)
            .build();

        WorkManager.getInstance(context).enqueue(workRequest);
        Log.d(TAG, String.format("Scheduled STOP work for session %s", sessionId));
    }

    /**
     * Cancel all pending start and update work
     */
    public static void cancelAllWork(Context context) {
        // Cancels by type tag across all plates and sessions; queued stop work is not touched.
        WorkManager.getInstance(context).cancelAllWorkByTag("smart_parking_start");
        WorkManager.getInstance(context).cancelAllWorkByTag("smart_parking_update");
        Log.d(TAG, "Cancelled all smart parking work");
    }

    /**
     * Cancel work for specific session
     */
    public static void cancelSessionWork(Context context, String sessionId) {
        // The tag is built the same way as in the schedule methods, so the ID must match exactly
        // the one used when the work was enqueued.
        WorkManager.getInstance(context).cancelAllWorkByTag("session_" + sessionId);
        Log.d(TAG, "Cancelled work for session: " + sessionId);
    }

    /**
     * Cancel all work for specific license plate
     */
    public static void cancelWorkForLicensePlate(Context context, String licensePlate) {
        // Removes start, update and stop work for the plate alike, since all three carry this tag.
        WorkManager.getInstance(context).cancelAllWorkByTag("license_plate_" + licensePlate);
        Log.d(TAG, "Cancelled all work for license plate: " + licensePlate);
    }

    /**
     * Clean up all pending start and update work for all license plates
     */
    public static void cleanupAllWork(Context context) {
        // Cancels the same two tags as cancelAllWork, so the two methods have the same effect.
        WorkManager.getInstance(context).cancelAllWorkByTag("smart_parking_start");
        WorkManager.getInstance(context).cancelAllWorkByTag("smart_parking_update");
        Log.d(TAG, "Cleaned up all smart parking work");
    }
}
