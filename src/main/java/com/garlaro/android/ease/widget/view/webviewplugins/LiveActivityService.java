/*
 * Runs an Android service that shows one parking notification per license plate, with the end
 * time, a map button and, on Android 13 and later, a live countdown. Commands arrive as intent
 * extras ("action" plus "licensePlate"), and onStartCommand sends them to the start, startTimer,
 * update, stop and dismiss handlers. Sessions are stored through ParkingSessionManager and
 * mirrored in activeNotifications, which holds each plate's notification id, RemoteViews and
 * CountDownTimer. On Android 13+ the first notification makes the service foreground, and a timer
 * refreshes it each minute and then each second, switching layouts as time runs low; earlier
 * versions get a static notification. When the map empties, the service leaves the foreground and
 * stops itself.
 */
package com.garlaro.android.ease.widget.view.webviewplugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.evtevex.beta.R;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Started service only, since onBind returns null. onCreate prepares the channel, session store
 * and launch intent, then rebuilds notifications for stored sessions. After that, each command,
 * timer tick or dismissal reads the session back from sessionManager by plate and the notification
 * state from activeNotifications.
 */
public class LiveActivityService extends Service {
    
    private static final String TAG = "LiveActivityService";
    /**
     * Every notification builder in this class posts to this channel, so createNotificationChannel
     * must have succeeded before anything is shown.
     */
    private static final String CHANNEL_ID = "live_activity_channel";
    
    // Constants for better maintainability
    private static final class Constants {
        /**
         * First notification id handed out; each created notification takes the next integer, so
         * ids run 1000, 1001, 1002 within one service instance.
         */
        static final int NOTIFICATION_ID_OFFSET = 1000;
        /**
         * Added to a notification id to form the request code of that plate's dismiss
         * PendingIntent. For example, id 1003 gets request code 11003, so each plate's dismiss
         * intent keeps its own extras instead of being overwritten through FLAG_UPDATE_CURRENT.
         */
        static final int DELETE_INTENT_OFFSET = 10000;
        /**
         * At or below this many remaining seconds the warning layout is used, unless the critical
         * threshold also applies.
         */
        static final int PARKING_TIME_WARNING_THRESHOLD = 900; // 15 minutes
        /**
         * At or below this many remaining seconds the critical layout replaces the warning one.
         */
        static final int PARKING_TIME_CRITICAL_THRESHOLD = 600; // 10 minutes
        /**
         * Below 60 remaining seconds the countdown ticks every second and the time text switches
         * to the "%ds" form.
         */
        static final int SECONDS_THRESHOLD = 60;
        static final int SECONDS_TIMER_INTERVAL = 1000;
        static final int MINUTE_TIMER_INTERVAL = 60 * 1000;
        /**
         * One hour, used when a start command has no durationSeconds extra or when update dates
         * are missing or unparsable.
         */
        static final int DEFAULT_DURATION_SECONDS = 60 * 60;
        /**
         * Floor for computed durations, so a very short or negative span still counts as 60
         * seconds.
         */
        static final int MIN_DURATION_SECONDS = 60;
    }
    
    /**
     * Plate to notification state. A key is present while the service manages a notification for
     * that plate. An empty map decides both whether the next notification starts the foreground
     * and whether the service stops.
     */
    private final ConcurrentHashMap<String, ParkingNotificationData> activeNotifications = new ConcurrentHashMap<>();
    /**
     * Never reused within one instance; a recreated service starts again at 1000.
     */
    private final AtomicInteger nextNotificationId = new AtomicInteger(Constants.NOTIFICATION_ID_OFFSET);
    /**
     * Main-looper handler, used only for the delayed stopSelf. It is set to null in onDestroy,
     * after which stopForegroundAndService stops at once.
     */
    private Handler handler;
    private ParkingSessionManager sessionManager;
    /**
     * Set in onDestroy and checked by onStartCommand, the timer callbacks and the notification
     * updates, so a tick that arrives after destruction cancels its own timer.
     */
    private volatile boolean isServiceDestroyed = false; // Flag to track service state
    /**
     * Stays null when the package has no launch activity; builders then post without a tap action.
     */
    private PendingIntent appLaunchIntent; // Cached app launch intent
    /**
     * Starts at 0, which no issued id (1000 and up) matches. removeParkingSession compares against
     * it to move the foreground to another notification before cancelling this one.
     */
    private int foregroundNotificationId; // The notification the service is foreground with
    
    // Data holder for notification components
    private static class ParkingNotificationData {
        CountDownTimer timer;
        final String licensePlate;
        final int notificationId;
        PendingIntent mapsIntent;
        RemoteViews notificationViews;
        /**
         * -1 until views exist. updateNotificationForParkingSession compares it with the layout
         * chosen for the remaining time and rebuilds the views only when they differ.
         */
        volatile int currentLayoutId = -1; // Track which layout is currently used
        
        ParkingNotificationData(String licensePlate, int notificationId) {
            this.licensePlate = licensePlate;
            this.notificationId = notificationId;
        }
        
        /**
         * Cancels the timer and nulls the field, so a second call does nothing.
         */
        synchronized void cancelTimer() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate called");
        
        // The handler is created before the channel check, so stopForegroundAndService can still
        // post its delayed stop if it is reached.
        handler = new Handler(Looper.getMainLooper());
        
        // An early return here leaves sessionManager and appLaunchIntent unset.
        if (!createNotificationChannel()) {
            Log.e(TAG, "Failed to create notification channel");
            stopSelf();
            return;
        }
        
        // The session store must exist before restoreActiveSessions reads the persisted sessions.
        sessionManager = new ParkingSessionManager(this);
        // Created before restoring, so restored notifications already carry the tap action.
        createAppLaunchIntent();
        
        // Restore active sessions from previous service instances
        restoreActiveSessions();
    }
    
    /**
     * Returns true when the channel already exists or was just created, and false when
     * NotificationManager is missing or creation throws. onCreate stops the service on false. An
     * existing channel is reused as is, so the settings below apply only when the channel is first
     * created.
     */
    private boolean createNotificationChannel() {
        try {
            Log.d(TAG, "Creating notification channel");
            
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager == null) {
                Log.e(TAG, "NotificationManager is null");
                return false;
            }
            
            // Check if channel already exists
            NotificationChannel existingChannel = manager.getNotificationChannel(CHANNEL_ID);
            if (existingChannel != null) {
                Log.d(TAG, "Notification channel already exists");
                return true;
            }
            
            // Use IMPORTANCE_LOW to prevent heads-up notifications
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, 
                    "Live Activity", 
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Shows ongoing parking timer");
            channel.enableLights(false);
            channel.setShowBadge(false);
            // Public visibility lets the parking time show in full on the lock screen.
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            
            manager.createNotificationChannel(channel);
            Log.d(TAG, "Notification channel created successfully");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error creating notification channel", e);
            return false;
        }
    }
    
    /**
     * Wraps the package's launcher intent with request code 0 and FLAG_UPDATE_CURRENT. The same
     * PendingIntent is shared by every notification this service builds.
     */
    private void createAppLaunchIntent() {
        try {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                appLaunchIntent = PendingIntent.getActivity(
                        getApplicationContext(), 
                        0, 
                        launchIntent, 
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
                Log.d(TAG, "App launch intent created successfully");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error creating app launch intent", e);
        }
    }
    
    /**
     * Only the first session restored gets the foreground start, because later calls see a
     * non-empty map. On Android 13+ each restored session's timer starts again. The logged count
     * includes dismissed sessions that were skipped.
     */
    private void restoreActiveSessions() {
        try {
            Map<String, ParkingSessionManager.ParkingSession> sessions = sessionManager.getAllSessions();
            
            for (ParkingSessionManager.ParkingSession session : sessions.values()) {
                // Restore ALL sessions (scheduled and active) if they're not dismissed
                if (!session.isDismissed) {
                    Log.d(TAG, "Restoring session for: " + session.licensePlate);
                    
                    // Create notification for this session, starting foreground for first one
                    createNotificationForSession(session, activeNotifications.isEmpty());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        startTimerForParkingSession(session.licensePlate);
                    }
                }
            }
            
            Log.d(TAG, "Restored " + sessions.size() + " parking sessions");
        } catch (Exception e) {
            Log.e(TAG, "Error restoring active sessions", e);
        }
    }
    
    /**
     * Overload used by restartTimerForSession when a stored session has no active entry. On
     * Android 13+ it starts the foreground only if no other notification is active.
     */
    private void createNotificationForSession(ParkingSessionManager.ParkingSession session) {
        // Default behavior - use foreground service
        createNotificationForSession(session, true);
    }
    
    /**
     * Builds one plate's state in a fixed order: id, map intent, views, map entry, then the posted
     * notification. Each failure after the entry is registered removes it again. On Android 13+,
     * when useForegroundService is true but other notifications already exist, neither branch
     * posts anything here, and the notification first appears when a timer or scheduled update
     * calls notify.
     */
    private void createNotificationForSession(ParkingSessionManager.ParkingSession session, boolean useForegroundService) {
        try {
            // The id is taken before anything can fail, so a failed creation leaves a gap in the
            // sequence.
            int notificationId = nextNotificationId.getAndIncrement();
            ParkingNotificationData data = new ParkingNotificationData(session.licensePlate, notificationId);
            
            // Create maps intent with error handling
            createMapsIntent(data, session);
            
            // Create views
            if (!createNotificationViews(data, session)) {
                Log.e(TAG, "Failed to create notification views for: " + session.licensePlate);
                return;
            }
            
            // Check if this will be the first notification
            boolean isFirstNotification = activeNotifications.isEmpty();
            
            // Add to active notifications after successful creation
            activeNotifications.put(session.licensePlate, data);
            
            // Handle Android 13+ vs Pre-Android 13 differently
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (useForegroundService && isFirstNotification) {
                    // First session uses foreground service
                    if (!startForegroundService(data, session)) {
                        activeNotifications.remove(session.licensePlate);
                        return;
                    }
                } else if (!useForegroundService) {
                    // Show a regular notification without starting the foreground service
                    Notification notification = createParkingNotification(session.licensePlate, "Starting...", session.totalDurationSeconds);
                    if (notification != null) {
                        NotificationManager manager = getSystemService(NotificationManager.class);
                        if (manager != null) {
                            manager.notify(data.notificationId, notification);
                            Log.d(TAG, "Showed notification without foreground service for: " + session.licensePlate);
                        }
                    }
                }
            } else {
                // Pre-Android 13: Always show simple notifications without foreground service
                Notification notification = createPreAndroid13Notification(session, data, getCollapsedText(session), session.licensePlate);
                if (notification != null) {
                    NotificationManager manager = getSystemService(NotificationManager.class);
                    if (manager != null) {
                        manager.notify(data.notificationId, notification);
                        Log.d(TAG, "Showed simple notification for: " + session.licensePlate + " with ID: " + data.notificationId);
                    } else {
                        Log.e(TAG, "NotificationManager is null for: " + session.licensePlate);
                        activeNotifications.remove(session.licensePlate);
                        return;
                    }
                } else {
                    Log.e(TAG, "Failed to create simple notification for: " + session.licensePlate);
                    activeNotifications.remove(session.licensePlate);
                    return;
                }
            }
            
            Log.d(TAG, "Created notification for session: " + session.licensePlate + 
                     (useForegroundService ? " (with foreground)" : " (without foreground)"));
            
        } catch (Exception e) {
            Log.e(TAG, "Error creating notification for session: " + session.licensePlate, e);
        }
    }

    /**
     * Builds a geo URI that queries the coordinates with a label. For example, 52.52 and 13.405
     * become "geo:0,0?q=52.520000,13.405000(label)". The request code is the notification id, so
     * plates do not overwrite each other's coordinates through FLAG_UPDATE_CURRENT. On failure
     * mapsIntent stays null and every view builder skips the map button.
     */
    private void createMapsIntent(ParkingNotificationData data, ParkingSessionManager.ParkingSession session) {
        try {
                // Create maps intent with cached string
                Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    String.format(Locale.US, "geo:0,0?q=%s,%s(%s)", 
                        formatCoordinate(session.latitude), 
                        formatCoordinate(session.longitude),
                        getString(R.string.parking_vehicle_location))
                ));
                data.mapsIntent = PendingIntent.getActivity(
                        getApplicationContext(),
                        data.notificationId,
                    mapsIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
        } catch (Exception e) {
            Log.e(TAG, "Error creating maps intent", e);
            data.mapsIntent = null;
        }
    }
    
    /**
     * Uses the normal layout and records its id, so the first timer update with more than 900
     * seconds left keeps these views instead of rebuilding them. Returns false on any exception,
     * and createNotificationForSession then gives up before registering the plate.
     */
    private boolean createNotificationViews(ParkingNotificationData data, ParkingSessionManager.ParkingSession session) {
        try {
            data.notificationViews = new RemoteViews(getPackageName(), R.layout.notification_live_activity);
            data.currentLayoutId = R.layout.notification_live_activity;
            
            data.notificationViews.setTextViewText(R.id.vehicle_plate, session.licensePlate);
            
            String endTimeText = formatEndTime(session);
            data.notificationViews.setTextViewText(R.id.end_time, endTimeText);
            
            if (data.mapsIntent != null) {
                data.notificationViews.setOnClickPendingIntent(R.id.map_button, data.mapsIntent);
            }
            
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error creating notification views for: " + session.licensePlate, e);
            return false;
        }
    }
    
    /**
     * Six decimals in Locale.US always uses a dot; the replace only matters if a comma somehow
     * appears. For example, -0.1275 becomes "-0.127500". "0.0" is returned on failure.
     */
    private String formatCoordinate(double coordinate) {
        try {
            return String.format(Locale.US, "%.6f", coordinate).replace(",", ".");
        } catch (Exception e) {
            Log.e(TAG, "Error formatting coordinate", e);
            return "0.0";
        }
    }
    
    /**
     * Parses a zone-less timestamp in the device's default time zone, with a new formatter on each
     * call. Returns null on failure, and every caller treats null as an unknown date.
     */
    private Date parseDate(String dateString) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            return sdf.parse(dateString);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing date: " + dateString, e);
            return null;
        }
    }
    
    /**
     * Seconds between the two timestamps. For example, 10:00:00 to 11:30:00 gives 5400. 10:00:00
     * to 10:00:30 gives 30, which is raised to 60, and an end before the start also ends at 60. A
     * null or unparsable date gives 3600.
     */
    private int calculateDuration(String dateFrom, String dateTo) {
        if (dateFrom == null || dateTo == null) {
            return Constants.DEFAULT_DURATION_SECONDS;
        }
        
        try {
            Date start = parseDate(dateFrom);
            Date end = parseDate(dateTo);
            
            if (start != null && end != null) {
                int duration = (int) ((end.getTime() - start.getTime()) / 1000);
                return Math.max(duration, Constants.MIN_DURATION_SECONDS);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error calculating duration", e);
        }
        
        return Constants.DEFAULT_DURATION_SECONDS;
    }
    
    /**
     * Only dateTo is required; a missing dateFrom later falls back to the default duration in
     * calculateDuration.
     */
    private boolean validateUpdateRequest(Intent intent, String licensePlate) {
        String dateTo = intent.getStringExtra("dateTo");
        if (dateTo == null || dateTo.trim().isEmpty()) {
            Log.e(TAG, "Invalid dateTo for update request: " + licensePlate);
            return false;
        }
        return true;
    }
    
    /**
     * Persistence errors are only logged, so handleUpdate still restarts the timer from whatever
     * the store then holds.
     */
    private void updateSessionData(String licensePlate, String newEndDateTime, int newDurationSeconds) {
        try {
            sessionManager.updateSessionEndTime(licensePlate, newEndDateTime, newDurationSeconds);
        } catch (Exception e) {
            Log.e(TAG, "Error updating session data for: " + licensePlate, e);
        }
    }
    
    /**
     * Cancels the old timer before starting a new one, so one plate never has two countdowns
     * ticking. When the plate has no entry, for example after a scheduled notification was hidden,
     * a non-dismissed session is posted again, but this branch starts no timer.
     */
    private void restartTimerForSession(String licensePlate) {
        ParkingNotificationData activeNotification = activeNotifications.get(licensePlate);
        if (activeNotification != null) {
            activeNotification.cancelTimer();
            startTimerForParkingSession(licensePlate);
        } else {
            // Recreate notification if it was removed
            ParkingSessionManager.ParkingSession session = sessionManager.getSession(licensePlate);
            if (session != null && !session.isDismissed) {
                createNotificationForSession(session);
            }
        }
    }
    
    /**
     * Records foregroundNotificationId before startForeground so a later removal can hand the
     * foreground over. On Android 13+ it uses the text-only initial notification, which timer
     * updates later replace under the same id.
     */
    private boolean startForegroundService(ParkingNotificationData data, ParkingSessionManager.ParkingSession session) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Log.d(TAG, "Starting foreground service for: " + session.licensePlate + " with notification ID: " + data.notificationId);
                Notification notification = createInitialParkingNotification(session);
                if (notification != null) {
                    Log.d(TAG, "Created initial notification successfully");
                    foregroundNotificationId = data.notificationId;
                    startForeground(data.notificationId, notification);
                    Log.d(TAG, "Started foreground service for: " + session.licensePlate);
                    Log.d(TAG, "Successfully started foreground service for: " + session.licensePlate);
                    return true;
                } else {
                    Log.e(TAG, "Failed to create initial notification");
                    return false;
                }
            } else {
                // For Pre-Android 13, don't use foreground service - just show simple notification
                Log.d(TAG, "Pre-Android 13: Showing simple notification without foreground service for: " + session.licensePlate);
                Notification notification = createPreAndroid13Notification(session, data, getCollapsedText(session), session.licensePlate);
                if (notification != null) {
                    NotificationManager manager = getSystemService(NotificationManager.class);
                    if (manager != null) {
                        manager.notify(data.notificationId, notification);
                        Log.d(TAG, "Showed simple notification for: " + session.licensePlate);
                        return true;
                    }
                }
                Log.e(TAG, "Failed to show simple notification for: " + session.licensePlate);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in startForegroundService for: " + session.licensePlate, e);
            return false;
        }
    }
    
    // Public method to handle notification dismissal
    public void markNotificationAsDismissed(String licensePlate) {
        try {
            ParkingSessionManager.ParkingSession session = sessionManager.getSession(licensePlate);
            if (session != null) {
                // If user dismisses a scheduled session notification, don't cancel the entire session
                // Just hide the notification but keep the session for timer to use later
                if (session.scheduledStartTime > 0 && System.currentTimeMillis() < session.scheduledStartTime) {
                    Log.d(TAG, "Scheduled session notification dismissed for: " + licensePlate + " - keeping session active");
                    
                    // Just hide the notification without removing the session or aborting completely
                    ParkingNotificationData activeNotification = activeNotifications.get(licensePlate);
                    if (activeNotification != null) {
                        // Cancel the current notification, but keep the service alive
                        NotificationManager manager = getSystemService(NotificationManager.class);
                        if (manager != null) {
                            manager.cancel(activeNotification.notificationId);
                        }
                        
                        // Remove from active notifications so we can recreate later, but keep the session
                        activeNotifications.remove(licensePlate);
                        
                        Log.d(TAG, "Hidden scheduled notification for: " + licensePlate + " - session will start at scheduled time");
                    }
                    // DON'T discard the session - let the background service handle it when timer starts
                    return;
                } else {
                    // For active sessions or expired scheduled sessions, cancel everything
                    sessionManager.markAsDismissed(licensePlate);
                    Log.d(TAG, "Marked active session notification as dismissed for: " + licensePlate);
                    
                    // Stop showing notifications for dismissed sessions
                    ParkingNotificationData activeNotification = activeNotifications.get(licensePlate);
                    if (activeNotification != null) {
                        activeNotification.cancelTimer();
                        NotificationManager manager = getSystemService(NotificationManager.class);
                        if (manager != null) {
                            manager.cancel(activeNotification.notificationId);
                        }
                        activeNotifications.remove(licensePlate);
                        Log.d(TAG, "Stopped showing notifications for dismissed active session: " + licensePlate);
                    }
                    
                    // If no more active sessions, stop the service
                    if (activeNotifications.isEmpty()) {
                        Log.d(TAG, "No more active notifications, stopping service");
                        stopForegroundAndService();
                    }
                }
            } else {
                Log.w(TAG, "No session found for dismissal: " + licensePlate);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error marking notification as dismissed for: " + licensePlate, e);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand called");
        
        // Handle service destroyed state
        if (isServiceDestroyed) {
            Log.w(TAG, "Service is destroyed, ignoring command");
            return START_NOT_STICKY;
        }
        
        // A null intent comes from a sticky restart. There is no command to run, so only the
        // current map decides whether the service should be kept.
        if (intent == null) {
            // Service was restarted due to system limits - we can continue without intent
            Log.w(TAG, "Intent is null, attempting to continue with existing sessions");
            return activeNotifications.isEmpty() ? START_NOT_STICKY : START_STICKY;
        }
        
        // Every command needs these two extras; the other extras are read by the individual
        // handlers.
        String action = intent.getStringExtra("action");
        String licensePlate = intent.getStringExtra("licensePlate");
        
        // Validate required parameters
        if (action == null || licensePlate == null) {
            Log.e(TAG, "Missing required extras: action=" + action + ", licensePlate=" + licensePlate);
            return START_NOT_STICKY;
        }
        
        Log.d(TAG, "Action: " + action + " for license plate: " + licensePlate);
        
        try {
            int result;
            switch (action) {
                case "start":
                    result = handleStart(intent, licensePlate);
                    break;
                case "startTimer":
                    result = handleStartTimer(intent, licensePlate);
                    break;
                case "update":
                    result = handleUpdate(intent, licensePlate);
                    break;
                case "stop":
                    result = handleStop(intent, licensePlate);
                    break;
                case "dismiss":
                    result = handleDismiss(intent, licensePlate);
                    break;
                default:
                    Log.e(TAG, "Unknown action: " + action);
                    result = START_NOT_STICKY;
                    break;
            }
            
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error handling action: " + action, e);
            return START_NOT_STICKY;
        }
    }
    
    /**
     * Creates a new session from the intent extras, stores it and shows its notification. A plate
     * that is already active is left untouched, even if the new extras differ. Latitude and
     * longitude default to 0.0, durationSeconds defaults to one hour, and dateTo must not be
     * blank.
     */
    private int handleStart(Intent intent, String licensePlate) {
        Log.d(TAG, "Starting parking notification for: " + licensePlate);
        
        try {
            // Check if there's already an active notification for this license plate
            if (activeNotifications.containsKey(licensePlate)) {
                Log.w(TAG, "Parking notification already exists for: " + licensePlate);
                return START_STICKY; // Already running, don't start another one
            }
            
            double latitude = intent.getDoubleExtra("latitude", 0.0);
            double longitude = intent.getDoubleExtra("longitude", 0.0);
            String dateTo = intent.getStringExtra("dateTo");
            int durationSeconds = intent.getIntExtra("durationSeconds", Constants.DEFAULT_DURATION_SECONDS);
            boolean hasScheduledTime = intent.getBooleanExtra("scheduled", false);
            long scheduledStartTime = intent.getLongExtra("scheduledStartTime", 0L);
            
            // Validate required fields
            if (dateTo == null || dateTo.trim().isEmpty()) {
                Log.e(TAG, "Invalid dateTo for license plate: " + licensePlate);
                return START_NOT_STICKY;
            }
            
            ParkingSessionManager.ParkingSession session = new ParkingSessionManager.ParkingSession(
                licensePlate, latitude, longitude, dateTo, durationSeconds);
            // endTimeMillis drives the countdown. If dateTo cannot be parsed, it keeps whatever
            // the session constructor set.
            Date endDate = parseDate(dateTo);
            if (endDate != null) {
                session.endTimeMillis = endDate.getTime();
            }
            
            // Handle scheduled sessions
            if (hasScheduledTime && scheduledStartTime > 0) {
                session.scheduledStartTime = scheduledStartTime;
                Log.d(TAG, "Scheduled session created for: " + licensePlate + " starting at: " + scheduledStartTime);
            }
            
            // Saved before the notification is created, because the builders and timers read the
            // session back from sessionManager by plate.
            sessionManager.saveSession(session);
            // Use foreground service for both immediate parking AND scheduled parking
            // This ensures the timer continues in background until the session should start
            createNotificationForSession(session, true);
            
            // Only start timer for Android 13+ (immediate or scheduled sessions)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (hasScheduledTime && scheduledStartTime > 0) {
                    // For scheduled sessions, don't start the normal timer that counts down
                    // Instead just show scheduled notification and let timer logic handle when to start
                    showScheduledNotification(licensePlate, session);
                } else {
                    // Start timer immediately for non-scheduled sessions
                    startTimerForParkingSession(licensePlate);
                }
            } else {
                // For Pre-Android 13, don't start timer updates at all - just show static notification
                Log.d(TAG, "Pre-Android 13: Using simple notification (no timers or scheduled overwrites)");
            }
            
            Log.d(TAG, "Parking notification started for: " + licensePlate + 
                      (hasScheduledTime ? " (scheduled)" : ""));
            return START_STICKY;
            
        } catch (Exception e) {
            Log.e(TAG, "Error in handleStart for: " + licensePlate, e);
            return START_NOT_STICKY;
        }
    }
    
    /**
     * Expects the session to be stored already. If its entry was removed while the session was
     * hidden, the entry is recreated without starting the foreground. The timer started afterwards
     * decides between waiting for the scheduled start and counting down to the end.
     */
    private int handleStartTimer(Intent intent, String licensePlate) {
        Log.d(TAG, "Starting timer for scheduled parking session: " + licensePlate);
        
        try {
            ParkingSessionManager.ParkingSession session = sessionManager.getSession(licensePlate);
            if (session == null) {
                Log.e(TAG, "No session found for: " + licensePlate);
                return START_NOT_STICKY;
            }
            
            // Check if notification was dismissed and recreate if needed
            ParkingNotificationData activeNotification = activeNotifications.get(licensePlate);
            if (activeNotification == null) {
                // Notification was dismissed during scheduled period - recreate it
                Log.d(TAG, "Notification was dismissed during scheduled period, recreating for: " + licensePlate);
                createNotificationForSession(session, false); // Don't use foreground service when updating existing
            } else {
                // A timer already running for this plate is replaced, not left ticking
                activeNotification.cancelTimer();
            }
            
            // Start normal timer for this session (only Android 13+ gets timer updates)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                startTimerForParkingSession(licensePlate);
            } else {
                Log.d(TAG, "Pre-Android 13: Skipping timer start for scheduled session");
            }
            
            Log.d(TAG, "Timer started for scheduled parking session: " + licensePlate);
            return START_STICKY;
            
        } catch (Exception e) {
            Log.e(TAG, "Error starting timer for: " + licensePlate, e);
            return START_NOT_STICKY;
        }
    }
    
    /**
     * Checks dateTo, computes the new total duration from dateFrom and dateTo, and removes the
     * session if the new end has already passed. Otherwise it stores the new end and duration and
     * restarts the timer, which then reads the stored session again.
     */
    private int handleUpdate(Intent intent, String licensePlate) {
        Log.d(TAG, "Updating parking notification for: " + licensePlate);
        
        try {
            if (!validateUpdateRequest(intent, licensePlate)) {
                return START_NOT_STICKY;
            }
            
            String newDateFrom = intent.getStringExtra("dateFrom");
            String newDateTo = intent.getStringExtra("dateTo");
            int newDurationSeconds = calculateDuration(newDateFrom, newDateTo);
            
            // Check if the new end time is in the past
            Date endDateTime = parseDate(newDateTo);
            // An unparsable dateTo gives null, so it passes this check and the update is stored
            // anyway.
            if (endDateTime != null && endDateTime.getTime() <= System.currentTimeMillis()) {
                Log.w(TAG, "Update called with past end time for: " + licensePlate);
                removeParkingSession(licensePlate);
                return START_NOT_STICKY;
            }
            
            updateSessionData(licensePlate, newDateTo, newDurationSeconds);
            restartTimerForSession(licensePlate);
            
            Log.d(TAG, "Parking notification updated for: " + licensePlate);
            return START_STICKY;
            
        } catch (Exception e) {
            Log.e(TAG, "Error in handleUpdate for: " + licensePlate, e);
            return START_NOT_STICKY;
        }
    }
    
    /**
     * A blank dateTo removes the session at once. A future dateTo extends the session and keeps it
     * running. A past or unparsable dateTo also removes the session.
     */
    private int handleStop(Intent intent, String licensePlate) {
        Log.d(TAG, "Stopping parking notification for: " + licensePlate);
        
        try {
            String dateTo = intent.getStringExtra("dateTo");
            
            if (dateTo == null || dateTo.trim().isEmpty()) {
                // Stop with immediate removal
                removeParkingSession(licensePlate);
                return determineServiceContinuation();
            }
            
            // Check if the new end time is in the future
            Date endDateTime = parseDate(dateTo);
            
            if (endDateTime != null && endDateTime.getTime() > System.currentTimeMillis()) {
                // Calculate new duration and update
                long remaining = endDateTime.getTime() - System.currentTimeMillis();
                int newDurationSeconds = (int) (remaining / 1000);
                newDurationSeconds = Math.max(newDurationSeconds, Constants.MIN_DURATION_SECONDS);
                
                // Update session data
                ParkingSessionManager.ParkingSession session = sessionManager.getSession(licensePlate);
                if (session != null) {
                    // Keep the larger of the stored total duration and the calculated duration
                    int minDuration = session.totalDurationSeconds;
                    if (minDuration > newDurationSeconds) {
                        newDurationSeconds = minDuration;
                    }
                    
                    sessionManager.updateSessionEndTime(licensePlate, dateTo, newDurationSeconds);
                    restartTimerForSession(licensePlate);
                    
                    Log.d(TAG, "Parking notification updated with new stop time for: " + licensePlate);
                    return START_STICKY;
                } else {
                    // Session not found
                    Log.w(TAG, "No session found for: " + licensePlate);
                    return START_NOT_STICKY;
                }
            } else {
                // Stop with removal if end time is in the past
                removeParkingSession(licensePlate);
                return determineServiceContinuation();
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error in handleStop for: " + licensePlate, e);
            return START_NOT_STICKY;
        }
    }
    
    /**
     * Determines whether the service should continue (START_STICKY) or stop (START_NOT_STICKY)
     */
    private int determineServiceContinuation() {
        return activeNotifications.isEmpty() ? START_NOT_STICKY : START_STICKY;
    }
    
    /**
     * Handles notification dismissal requests
     */
    private int handleDismiss(Intent intent, String licensePlate) {
        Log.d(TAG, "Handling notification dismissal for: " + licensePlate);
        
        try {
            markNotificationAsDismissed(licensePlate);
            return START_NOT_STICKY; // Service can stop if no active notifications remain
        } catch (Exception e) {
            Log.e(TAG, "Error in handleDismiss for: " + licensePlate, e);
            return START_NOT_STICKY;
        }
    }
    
    /**
     * Central countdown for one plate. It needs both the stored session and the map entry, sends a
     * future scheduled session to the wait timer, and removes a session that has already ended. It
     * assigns data.timer without cancelling the old one, so callers that may already have a timer
     * cancel it first, as restartTimerForSession and handleStartTimer do.
     */
    private void startTimerForParkingSession(String licensePlate) {
        // Safety check - don't start timer if service is destroyed
        if (isServiceDestroyed) {
            Log.w(TAG, "Service destroyed, not starting timer");
            return;
        }
        
        try {
            ParkingSessionManager.ParkingSession session = sessionManager.getSession(licensePlate);
            ParkingNotificationData activeNotification = activeNotifications.get(licensePlate);
            
            if (session == null || activeNotification == null) {
                Log.w(TAG, "Cannot start timer - session or notification data missing for: " + licensePlate);
                return;
            }
            
            // Check if this is a scheduled session that hasn't started yet
            if (session.scheduledStartTime > 0) {
                long now = System.currentTimeMillis();
                if (now < session.scheduledStartTime) {
                    Log.w(TAG, "Timer started for session that's still scheduled: " + licensePlate);
                    // Don't start the countdown yet - start the scheduled timer instead
                    startScheduledSessionTimer(licensePlate, session);
                    return;
                }
                // else: Scheduled session has started, continue with normal timer logic
            }
            
            // Uses the stored endTimeMillis, so a session whose end time was never parsed depends
            // on the value the store holds.
            long remainingMillis = session.endTimeMillis - System.currentTimeMillis();
            if (remainingMillis <= 0) {
                Log.w(TAG, "Timer already expired for: " + licensePlate);
                removeParkingSession(licensePlate);
                return;
            }
            
            long remainingSeconds = remainingMillis / 1000;
            // Needed on top of the millisecond check: for example, 700 ms left gives 0 seconds,
            // which also counts as expired.
            if (remainingSeconds <= 0) {
                Log.w(TAG, "Timer already expired for: " + licensePlate);
                removeParkingSession(licensePlate);
                return;
            }
            
            // Initial notification update - with additional error handling
            try {
                String timeText = formatTimeString(remainingSeconds);
                updateNotificationForParkingSession(licensePlate, timeText, remainingSeconds);
            } catch (Exception e) {
                Log.e(TAG, "Error updating notification at timer start for: " + licensePlate, e);
                // Continue with timer anyway
            }
            
            // For example, 3725 seconds left gives a 60-second interval, and 45 seconds left gives
            // a 1-second interval.
            final long timerInterval = remainingSeconds < Constants.SECONDS_THRESHOLD ? 
                Constants.SECONDS_TIMER_INTERVAL : Constants.MINUTE_TIMER_INTERVAL;
            
            Log.d(TAG, "Starting timer for " + licensePlate + " with " + remainingSeconds + "s remaining, interval: " + timerInterval + "ms");
            
            activeNotification.timer = new CountDownTimer(remainingMillis, timerInterval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (isServiceDestroyed) {
                        cancel();
                        return;
                    }
                    
                    try {
                        long secondsRemaining = Math.max(0, millisUntilFinished / 1000);
                        
                        // Check if we should switch to second-based updates
                        if (secondsRemaining > 0 && secondsRemaining < Constants.SECONDS_THRESHOLD && 
                            timerInterval != Constants.SECONDS_TIMER_INTERVAL) {
                            Log.d(TAG, "Switching to seconds mode for: " + licensePlate);
                            cancel();
                            startTimerForParkingSession(licensePlate);
                            return;
                        }
                        
                        // A tick that rounds down to 0 seconds is skipped; onFinish then removes
                        // the session.
                        if (secondsRemaining > 0) {
                            String timeText = formatTimeString(secondsRemaining);
                            updateNotificationForParkingSession(licensePlate, timeText, secondsRemaining);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in timer onTick", e);
                    }
                }
                
                @Override
                public void onFinish() {
                    try {
                        Log.d(TAG, "Timer finished for: " + licensePlate + " - removing parking session");
                        removeParkingSession(licensePlate);
                    } catch (Exception e) {
                        Log.e(TAG, "Error in timer onFinish for: " + licensePlate, e);
                    }
                }
            }.start();
            
        } catch (Exception e) {
            Log.e(TAG, "Error starting timer for: " + licensePlate, e);
        }
    }
    
    /**
     * Below 60 it shows seconds, otherwise whole hours and minutes, rounded down. For example, 45
     * gives "45s", 60 gives "1m", 3540 gives "59m", 3725 gives "1h 2m" and 7200 gives "2h 0m".
     */
    private String formatTimeString(long seconds) {
        if (seconds < Constants.SECONDS_THRESHOLD) {
            return String.format(Locale.US, "%ds", seconds);
        }
        
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        
        if (hours > 0) {
            return String.format(Locale.US, "%dh %dm", hours, minutes);
        } else {
            return String.format(Locale.US, "%dm", minutes);
        }
    }
    
    /**
     * Updates the plate's expanded view for one tick and posts it again under the same id. It does
     * nothing if the session or entry is missing, if the views are missing, or if the session was
     * dismissed.
     */
    private void updateNotificationForParkingSession(String licensePlate, String timeText, long remainingSeconds) {
        // Safety checks
        if (isServiceDestroyed) {
            return;
        }
        
        try {
            ParkingSessionManager.ParkingSession session = sessionManager.getSession(licensePlate);
            ParkingNotificationData activeNotification = activeNotifications.get(licensePlate);
            
            if (session == null || activeNotification == null || activeNotification.notificationViews == null) {
                Log.w(TAG, "Cannot update notification - session or notification data missing for: " + licensePlate);
                return;
            }
            
            // Check if this notification has been dismissed
            if (session.isDismissed) {
                Log.d(TAG, "Skipping update for dismissed notification: " + licensePlate);
                return;
            }
            
            // Update progress with additional safety
            int progress = Math.max(0, Math.min((int) ((float) remainingSeconds / session.totalDurationSeconds * 1000), 1000));
            
            // Determine which layout to use based on remaining time
            int targetLayoutId;
            // For example, 901 seconds keeps the normal layout, 700 selects warning, and 600
            // selects critical.
            if (remainingSeconds <= Constants.PARKING_TIME_CRITICAL_THRESHOLD) {
                targetLayoutId = R.layout.notification_live_activity_critical;
            } else if (remainingSeconds <= Constants.PARKING_TIME_WARNING_THRESHOLD) {
                targetLayoutId = R.layout.notification_live_activity_warning;
            } else {
                targetLayoutId = R.layout.notification_live_activity;
            }
            
            // Check if we need to recreate RemoteViews with new layout
            if (activeNotification.currentLayoutId != targetLayoutId) {
                // Rebuilding replaces data.notificationViews, so the builder below attaches the
                // new layout. The layout id is recorded only after the views were built.
                if (!createNotificationViewsForLayout(activeNotification, session, targetLayoutId)) {
                    Log.e(TAG, "Failed to create notification views for layout: " + targetLayoutId);
                    return;
                }
                activeNotification.currentLayoutId = targetLayoutId;
            }
            
            // Update end time, text and progress
            try {
                // The end time is set again on every tick so the today and tomorrow labels stay
                // correct after midnight.
                activeNotification.notificationViews.setTextViewText(R.id.end_time, formatEndTime(session));
                activeNotification.notificationViews.setTextViewText(R.id.time_text, timeText);
                activeNotification.notificationViews.setProgressBar(R.id.circular_progress, 1000, progress, false);
            } catch (Exception e) {
                Log.e(TAG, "Error setting notification text/progress", e);
                return;
            }
            
            // Create and update notification
            Notification notification = createParkingNotification(licensePlate, timeText, remainingSeconds);
            if (notification != null) {
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    manager.notify(activeNotification.notificationId, notification);
                    Log.v(TAG, String.format("Updated notification %d for %s: %s", 
                        activeNotification.notificationId, licensePlate, getCollapsedText(session)));
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error updating notification for: " + licensePlate, e);
        }
    }
    
    /**
     * Rebuilds the views with the same plate, end time and map button as createNotificationViews,
     * but for any layout. Time text and progress are left to the caller, which sets them straight
     * after. The layout id is not recorded here; the caller stores it on success.
     */
    private boolean createNotificationViewsForLayout(ParkingNotificationData data, ParkingSessionManager.ParkingSession session, int layoutId) {
        try {
            // Create new RemoteViews with the specified layout
            data.notificationViews = new RemoteViews(getPackageName(), layoutId);
            
            data.notificationViews.setTextViewText(R.id.vehicle_plate, session.licensePlate);
            
            // Set end time
            String endTimeText = formatEndTime(session);
            data.notificationViews.setTextViewText(R.id.end_time, endTimeText);
            
            // Set map button click listener if available
            if (data.mapsIntent != null) {
                data.notificationViews.setOnClickPendingIntent(R.id.map_button, data.mapsIntent);
            }
            
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error creating notification views for layout: " + layoutId, e);
            return false;
        }
    }
    
    /**
     * Built for startForeground, so it has no custom view and no delete intent. If building
     * throws, a minimal notification with a different icon and low priority is returned instead.
     */
    private Notification createInitialParkingNotification(ParkingSessionManager.ParkingSession session) {
        try {
            String collapsedText = getCollapsedText(session);
            
            // For initial foreground notification, always use simple text-based notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_star_white) // Use app drawable
                .setColor(ContextCompat.getColor(this, R.color.notification_normal)) // Set color at builder level
                .setContentText(collapsedText)
                .setOngoing(false) // This is just the initial notification
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_MAX) // Max priority to be visible
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setAutoCancel(true);
            
            if (appLaunchIntent != null) {
                builder.setContentIntent(appLaunchIntent);
            }
            
            return builder.build();
        } catch (Exception e) {
            Log.e(TAG, "Error creating initial notification", e);
            
            // Fallback to minimal notification
            return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.evtevex_star)
                .setColor(ContextCompat.getColor(this, R.color.notification_normal))
                .setContentTitle("Parking Service")
                .setContentText("Starting...")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        }
    }
    
    /**
     * Looks up the session and entry by plate and picks the builder for the running Android
     * version. When either is missing or building throws, the generic "Error" notification is
     * returned instead of null.
     */
    private Notification createParkingNotification(String licensePlate, String timeText, long remainingSeconds) {
        try {
            ParkingSessionManager.ParkingSession session = sessionManager.getSession(licensePlate);
            ParkingNotificationData activeNotification = activeNotifications.get(licensePlate);
            
            if (session == null || activeNotification == null) {
                Log.w(TAG, "Cannot create notification - session or notification data missing");
                return createFallbackNotification();
            }
            
            String collapsedText = getCollapsedText(session);
            
            // Create different notification styles based on Android version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+: Full custom view support
                return createAndroid13PlusNotification(session, activeNotification, collapsedText, licensePlate);
            } else {
                // Pre-Android 13: Simple notification with a simplified custom view
                return createPreAndroid13Notification(session, activeNotification, collapsedText, licensePlate);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error creating parking notification", e);
            return createFallbackNotification();
        }
    }
    
    /**
     * Last-resort notification with generic text, used whenever the session data for a plate
     * cannot be found.
     */
    private Notification createFallbackNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_star_white)
            .setColor(ContextCompat.getColor(this, R.color.notification_normal))
            .setContentTitle("Parking Service")
            .setContentText("Error")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }
    
    /**
     * The collapsed view shows the end-time text, and the expanded view is the plate's live
     * RemoteViews that the timer updates. Swiping the notification sends a "dismiss" command for
     * this plate back to the service, which leads to markNotificationAsDismissed.
     */
    private Notification createAndroid13PlusNotification(ParkingSessionManager.ParkingSession session, ParkingNotificationData activeNotification, String collapsedText, String licensePlate) {
        
        // Create delete intent for notification dismissal
        Intent deleteIntent = new Intent(this, LiveActivityService.class);
        deleteIntent.putExtra("action", "dismiss");
        deleteIntent.putExtra("licensePlate", licensePlate);
        // The request code is the notification id plus 10000, one per plate, so
        // FLAG_UPDATE_CURRENT only refreshes this plate's extras.
        PendingIntent deletePendingIntent = PendingIntent.getService(this, activeNotification.notificationId + Constants.DELETE_INTENT_OFFSET, 
            deleteIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_star_white)
            .setColor(ContextCompat.getColor(this, R.color.notification_normal))
            .setContentText(collapsedText)
            .setOngoing(false) // Make it dismissible
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(false) // Hide timestamp
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setAutoCancel(true) // Auto-cancel when tapped
            .setDeleteIntent(deletePendingIntent); // Handle dismissal

        if (appLaunchIntent != null) {
            builder.setContentIntent(appLaunchIntent);
        }
        
        // Add custom view with decorated style for expanded state (Android 13+)
        if (activeNotification.notificationViews != null) {
            builder.setCustomBigContentView(activeNotification.notificationViews)
                   .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        }

        
        return builder.build();
    }
    
    /**
     * Same dismiss wiring as the Android 13+ builder, but at low priority. The expanded view is
     * built fresh from the simple layout on each call, and only when the plate's main views exist.
     */
    private Notification createPreAndroid13Notification(ParkingSessionManager.ParkingSession session, ParkingNotificationData activeNotification, String collapsedText, String licensePlate) {
        // Create delete intent for notification dismissal
        Intent deleteIntent = new Intent(this, LiveActivityService.class);
        deleteIntent.putExtra("action", "dismiss");
        deleteIntent.putExtra("licensePlate", licensePlate);
        PendingIntent deletePendingIntent = PendingIntent.getService(this, activeNotification.notificationId + Constants.DELETE_INTENT_OFFSET, 
            deleteIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_star_white)
            .setColor(ContextCompat.getColor(this, R.color.notification_normal))
            .setContentText(collapsedText)
            .setOngoing(false) // Make it dismissible
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_LOW) // Low priority to avoid heads-up
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(false) // Hide timestamp
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setAutoCancel(true) // Auto-cancel when tapped
            .setDeleteIntent(deletePendingIntent); // Handle dismissal
        
        if (appLaunchIntent != null) {
            builder.setContentIntent(appLaunchIntent);
        }
        
        // Add custom big content view for expanded state if available
        if (activeNotification.notificationViews != null) {
            // Create a simple custom view for Pre-Android 13 using the simple parking layout
            RemoteViews simpleNotificationViews = createSimpleNotificationViews(session, activeNotification);
            if (simpleNotificationViews != null) {
                builder.setCustomBigContentView(simpleNotificationViews)
                       .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            }
        }
        
        return builder.build();
    }
    
    /**
     * The simple layout carries the plate, end time and map button, but no countdown text or
     * progress. Returns null on failure, and the caller then posts without an expanded view.
     */
    private RemoteViews createSimpleNotificationViews(ParkingSessionManager.ParkingSession session, ParkingNotificationData activeNotification) {
        try {
            // Use a simple layout that works on all Android versions
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_simple_parking);
            
            views.setTextViewText(R.id.vehicle_plate, session.licensePlate);
            views.setTextViewText(R.id.end_time, formatEndTime(session));
            
            // Set map button click listener if available
            if (activeNotification.mapsIntent != null) {
                views.setOnClickPendingIntent(R.id.map_button, activeNotification.mapsIntent);
            }
            
            return views;
        } catch (Exception e) {
            Log.e(TAG, "Error creating simple notification views", e);
            return null;
        }
    }
    
    /**
     * Parses dateTo as an ISO local date-time in the device's time zone, so a value with a zone or
     * offset suffix shows "Unknown". Same-day ends show the localized today label with HH:mm,
     * next-day ends the tomorrow label, and any other day shows dd.MM.yyyy HH:mm.
     */
    private String formatEndTime(ParkingSessionManager.ParkingSession session) {
        try {
            if (session.dateTo != null && !session.dateTo.isEmpty()) {
                try {
                    DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
                    LocalDateTime endDateTime = LocalDateTime.parse(session.dateTo, formatter);
                    
                    LocalDateTime now = LocalDateTime.now();
                    if (endDateTime.toLocalDate().equals(now.toLocalDate())) {
                        return getString(R.string.today) + " " + endDateTime.format(
                            DateTimeFormatter.ofPattern("HH:mm"));
                    } else if (endDateTime.toLocalDate().equals(now.plusDays(1).toLocalDate())) {
                        return getString(R.string.tomorrow) + " " + endDateTime.format(
                            DateTimeFormatter.ofPattern("HH:mm"));
                    } else {
                        return endDateTime.format(
                            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
                    }
                } catch (DateTimeParseException e) {
                    Log.e(TAG, "Error parsing date in formatEndTime: " + session.dateTo, e);
                    return "Unknown";
                }
            } else {
                return "Unknown";
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in formatEndTime", e);
            return "Unknown";
        }
    }
    
    /**
     * Builds "label end-time - plate" as the collapsed text. It formats with the default locale,
     * unlike the Locale.US formatting elsewhere.
     */
    private String getCollapsedText(ParkingSessionManager.ParkingSession session) {
        try {
            return String.format("%s %s - %s",
                getString(R.string.parking_end_label),
                formatEndTime(session),
                session.licensePlate);
        } catch (Exception e) {
            Log.e(TAG, "Error in getCollapsedText", e);
            return "Parking - " + session.licensePlate;
        }
    }
    
    /**
     * Converts the epoch-millisecond start into the device's time zone and applies the same today,
     * tomorrow or full-date rule as formatEndTime. A value of 0 or below gives "Unknown".
     */
    private String formatScheduledStartTime(ParkingSessionManager.ParkingSession session) {
        try {
            if (session.scheduledStartTime > 0) {
                try {
                    LocalDateTime startDateTime = LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(session.scheduledStartTime), 
                        ZoneId.systemDefault());
                    
                    LocalDateTime now = LocalDateTime.now();
                    if (startDateTime.toLocalDate().equals(now.toLocalDate())) {
                        return getString(R.string.today) + " " + startDateTime.format(
                            DateTimeFormatter.ofPattern("HH:mm"));
                    } else if (startDateTime.toLocalDate().equals(now.plusDays(1).toLocalDate())) {
                        return getString(R.string.tomorrow) + " " + startDateTime.format(
                            DateTimeFormatter.ofPattern("HH:mm"));
                    } else {
                        return startDateTime.format(
                            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing scheduled start time", e);
                    return "Unknown";
                }
            } else {
                return "Unknown";
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in formatScheduledStartTime", e);
            return "Unknown";
        }
    }
    
    /**
     * Deletes the stored session first, then the map entry and its timer, then the posted
     * notification. The service stops once the map is empty. A plate with no entry still has its
     * stored session removed and still triggers the empty-map check.
     */
    private void removeParkingSession(String licensePlate) {
        Log.d(TAG, "Removing parking session for: " + licensePlate);
        
        try {
            sessionManager.removeSession(licensePlate);
            
            // Remove active notification and clean up
            ParkingNotificationData notificationData = activeNotifications.remove(licensePlate);
            if (notificationData != null) {
                notificationData.cancelTimer();
                
                // The foreground notification cannot be cancelled, so the foreground first moves
                // to a remaining session's notification.
                if (notificationData.notificationId == foregroundNotificationId && !activeNotifications.isEmpty()) {
                    // ConcurrentHashMap gives no iteration order, so whichever remaining session
                    // comes first takes over the foreground.
                    ParkingNotificationData next = activeNotifications.values().iterator().next();
                    foregroundNotificationId = next.notificationId;
                    // startForeground runs with the new id before the old notification is
                    // cancelled, so the service always has a foreground notification while other
                    // sessions remain.
                    startForeground(next.notificationId, createParkingNotification(next.licensePlate, null, 0));
                }
                
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    Log.d(TAG, "Cancelling notification ID " + notificationData.notificationId + " for: " + licensePlate);
                    manager.cancel(notificationData.notificationId);
                }
                
                Log.d(TAG, "Parking session removed for: " + licensePlate);
            }
            
            // If no more active sessions, stop foreground and service
            if (activeNotifications.isEmpty()) {
                Log.d(TAG, "No more active notifications, stopping service");
                stopForegroundAndService();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error removing parking session for: " + licensePlate, e);
        }
    }
    
    /**
     * stopForeground(true) also removes the foreground notification. The stop is delayed by one
     * second and then checks the map again, so a start command arriving in that second keeps the
     * service alive. Without a handler, which is the case after onDestroy, it stops at once.
     */
    private void stopForegroundAndService() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                stopForeground(true);
            } else {
                Log.d(TAG, "Pre-Android 13: No foreground service to stop");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error stopping foreground", e);
        }
        
        // Add a small delay before stopping the service to ensure cleanup
        if (handler != null) {
            handler.postDelayed(() -> {
                if (activeNotifications.isEmpty()) {
                    stopSelf();
                }
            }, 1000);
        } else {
            stopSelf();
        }
    }
    
    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroyed");
        // Set first, so any timer tick still queued sees the flag and cancels itself.
        isServiceDestroyed = true;
        
        try {
            // Cancel all timers
            for (ParkingNotificationData notification : activeNotifications.values()) {
                if (notification != null) {
                    notification.cancelTimer();
                }
            }
            
            // Clear collections
            activeNotifications.clear();
            
            // Clean up references
            appLaunchIntent = null;
            handler = null;
            
        } catch (Exception e) {
            Log.e(TAG, "Error in onDestroy", e);
        }
        
        super.onDestroy();
    }
    
    @Override
    public void onTimeout(int startId, int fgServiceType) {
        Log.w(TAG, "Service timeout reached - startId: " + startId + ", fgServiceType: " + fgServiceType);
        
        // Log current state before stopping
        Log.w(TAG, "Active parking sessions: " + activeNotifications.size());
        for (String licensePlate : activeNotifications.keySet()) {
            Log.w(TAG, "Active session: " + licensePlate);
        }
        
        // Sessions stay stored in the ParkingSessionManager
        Log.i(TAG, "Stopping service due to timeout - sessions will be preserved");
        
        stopSelf();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Waits until the scheduled start, refreshing the scheduled notification about once a minute.
     * onFinish calls startTimerForParkingSession, which then sees the start has passed and begins
     * the real countdown. Like that method, it assigns the timer without cancelling an earlier
     * one.
     */
    private void startScheduledSessionTimer(String licensePlate, ParkingSessionManager.ParkingSession session) {
        try {
            ParkingNotificationData activeNotification = activeNotifications.get(licensePlate);
            if (activeNotification == null) {
                Log.w(TAG, "No notification data for scheduled session: " + licensePlate);
                return;
            }
            
            // Calculate time until start
            long millisUntilStart = session.scheduledStartTime - System.currentTimeMillis();
            
            // The start time may have passed since startTimerForParkingSession checked it, so the
            // countdown begins right away.
            if (millisUntilStart <= 0) {
                // Scheduled time has passed, start timer immediately
                Log.w(TAG, "Scheduled start time has passed for: " + licensePlate);
                startTimerForParkingSession(licensePlate);
                return;
            }
            
            Log.d(TAG, "Starting scheduled session timer for " + licensePlate + " starting in " + (millisUntilStart/1000) + " seconds");
            
            // Start a simple timer that just waits for the scheduled time
            activeNotification.timer = new CountDownTimer(millisUntilStart, Constants.MINUTE_TIMER_INTERVAL) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (isServiceDestroyed) {
                        cancel();
                        return;
                    }
                    
                    try {
                        // Refresh the scheduled notification
                        updateScheduledNotification(licensePlate, null);
                        
                    } catch (Exception e) {
                        Log.e(TAG, "Error in scheduled timer onTick", e);
                    }
                }
                
                @Override
                public void onFinish() {
                    try {
                        Log.d(TAG, "Scheduled session timer finished for: " + licensePlate + " - starting normal timer");
                        
                        // Scheduled time has arrived, start the actual timer
                        startTimerForParkingSession(licensePlate);
                        
                    } catch (Exception e) {
                        Log.e(TAG, "Error in scheduled timer onFinish for: " + licensePlate, e);
                    }
                }
            }.start();
            
        } catch (Exception e) {
            Log.e(TAG, "Error starting scheduled session timer for: " + licensePlate, e);
        }
    }
    
    /**
     * Posts under the plate's notification id, replacing whatever it showed before. It does
     * nothing for a missing, hidden or dismissed session.
     */
    private void updateScheduledNotification(String licensePlate, String statusText) {
        // Safety checks
        if (isServiceDestroyed) {
            return;
        }
        
        try {
            ParkingSessionManager.ParkingSession session = sessionManager.getSession(licensePlate);
            ParkingNotificationData activeNotification = activeNotifications.get(licensePlate);
            
            if (session == null || activeNotification == null) {
                return;
            }
            
            // Check if this notification has been dismissed
            if (session.isDismissed) {
                return;
            }
            
            // Create notification for scheduled sessions (status text is not used)
            Notification notification = createScheduledNotification(licensePlate, null);
            if (notification != null) {
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    manager.notify(activeNotification.notificationId, notification);
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error updating scheduled notification for: " + licensePlate, e);
        }
    }
    
    /**
     * Builds a text-only notification reading "scheduled label start-time - plate", with the same
     * per-plate dismiss intent. Dismissing it before the start only hides it, through
     * markNotificationAsDismissed. A missing session or a build failure returns the fallback
     * notification.
     */
    private Notification createScheduledNotification(String licensePlate, String statusText) {
        try {
            ParkingSessionManager.ParkingSession session = sessionManager.getSession(licensePlate);
            ParkingNotificationData activeNotification = activeNotifications.get(licensePlate);
            
            if (session == null || activeNotification == null) {
                return createFallbackNotification();
            }
            
            // Use scheduled start time instead of status text for display
            String scheduledStartText = String.format("%s %s - %s", 
                getString(R.string.scheduled_parking_label),
                formatScheduledStartTime(session),
                session.licensePlate);
            
            // Create delete intent for notification dismissal
            Intent deleteIntent = new Intent(this, LiveActivityService.class);
            deleteIntent.putExtra("action", "dismiss");
            deleteIntent.putExtra("licensePlate", licensePlate);
            PendingIntent deletePendingIntent = PendingIntent.getService(this, activeNotification.notificationId + Constants.DELETE_INTENT_OFFSET, 
                deleteIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_star_white)
                .setColor(ContextCompat.getColor(this, R.color.notification_normal))
                .setContentText(scheduledStartText)
                .setOngoing(false) // Make it dismissible
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_LOW) // Low priority for scheduled
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false) // Hide timestamp
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setAutoCancel(true) // Auto-cancel when tapped
                .setDeleteIntent(deletePendingIntent); // Handle dismissal

            if (appLaunchIntent != null) {
                builder.setContentIntent(appLaunchIntent);
            }
            
            return builder.build();
        } catch (Exception e) {
            Log.e(TAG, "Error creating scheduled notification", e);
            return createFallbackNotification();
        }
    }
    
    /**
     * Posts the scheduled notification once, with no timer. It needs the plate's entry, so it must
     * run after createNotificationForSession has registered it.
     */
    private void showScheduledNotification(String licensePlate, ParkingSessionManager.ParkingSession session) {
        if (isServiceDestroyed) {
            Log.w(TAG, "Service destroyed, not showing scheduled notification for: " + licensePlate);
            return;
        }
        
        try {
            ParkingNotificationData activeNotification = activeNotifications.get(licensePlate);
            if (activeNotification == null) {
                Log.w(TAG, "No notification data for scheduled session: " + licensePlate);
                return;
            }
            
            // Create and show the scheduled notification
            Notification notification = createScheduledNotification(licensePlate, null); // statusText is unused
            if (notification != null) {
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    manager.notify(activeNotification.notificationId, notification);
                    Log.d(TAG, "Showed scheduled notification for: " + licensePlate + " - " + formatScheduledStartTime(session));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing scheduled notification for: " + licensePlate, e);
        }
    }
}
