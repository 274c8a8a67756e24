package com.garlaro.android.ease.widget.view.webviewplugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages parking sessions persistence and provides access to saved sessions.
 * Sessions are stored per license plate in SharedPreferences; expired ones are dropped.
 */
public class ParkingSessionManager {
    private static final String TAG = "ParkingSessionManager";
    private static final String PREFS_NAME = "parking_sessions";
    private static final String PREF_SESSIONS_KEY = "active_sessions";
    /**
     * Dismissed flags under this prefix are separate keys per plate, besides the isDismissed field
     * stored inside each session.
     */
    private static final String PREF_DISMISSED_PREFIX = "dismissed_";
    
    private final Context context;
    private final SharedPreferences preferences;
    
    /**
     * Represents a saved parking session with all data needed for notifications and timer.
     */
    public static class ParkingSession {
        public String licensePlate;
        public double latitude;
        public double longitude;
        public String dateTo;
        public int totalDurationSeconds;
        public long endTimeMillis; // When the parking session ends (from dateTo)
        public boolean isDismissed; // Whether user dismissed the notification
        public long scheduledStartTime; // Scheduled start time (0 = immediate)
        public long parkingSpotTimestamp; // When parking spot was first detected
        public boolean warningReceived; // Whether WARNING action was received
        
        public ParkingSession(String licensePlate, double latitude, double longitude, 
                            String dateTo, int totalDurationSeconds) {
            this.licensePlate = licensePlate;
            this.latitude = latitude;
            this.longitude = longitude;
            this.dateTo = dateTo;
            // Durations under 60 seconds are raised to 60. For example, 30 gives an end 60,000 ms
            // from now and 90 gives 90,000 ms. The 1000L keeps the product in long, since
            // 3,000,000 seconds times 1000 would overflow an int.
            this.totalDurationSeconds = Math.max(totalDurationSeconds, 60); // Minimum 1 minute
            this.endTimeMillis = System.currentTimeMillis() + (this.totalDurationSeconds * 1000L);
            this.isDismissed = false;
            this.scheduledStartTime = 0; // Default to immediate
            this.parkingSpotTimestamp = System.currentTimeMillis(); // Default to now
            this.warningReceived = false; // Default to false
        }
        
        /**
         * Fields read with get* are required and throw JSONException when absent; opt* fields fall
         * back to defaults. A missing parkingSpotTimestamp becomes the load time, so it differs on
         * every read.
         */
        public ParkingSession(JSONObject json) throws JSONException {
            this.licensePlate = json.getString("licensePlate");
            this.latitude = json.getDouble("latitude");
            this.longitude = json.getDouble("longitude");
            this.dateTo = json.getString("dateTo");
            this.totalDurationSeconds = json.getInt("totalDurationSeconds");
            this.endTimeMillis = json.getLong("endTimeMillis");
            this.isDismissed = json.optBoolean("isDismissed", false);
            this.scheduledStartTime = json.optLong("scheduledStartTime", 0);
            this.parkingSpotTimestamp = json.optLong("parkingSpotTimestamp", System.currentTimeMillis());
            this.warningReceived = json.optBoolean("warningReceived", false);
        }
        
        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("licensePlate", licensePlate);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("dateTo", dateTo);
            json.put("totalDurationSeconds", totalDurationSeconds);
            json.put("endTimeMillis", endTimeMillis);
            json.put("isDismissed", isDismissed);
            json.put("scheduledStartTime", scheduledStartTime);
            json.put("parkingSpotTimestamp", parkingSpotTimestamp);
            json.put("warningReceived", warningReceived);
            return json;
        }
    }
    
    public ParkingSessionManager(Context context) {
        // The application context is kept so the manager does not hold an Activity.
        this.context = context.getApplicationContext();
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        // Clean up expired sessions on startup
        cleanupExpiredSessions();
    }
    
    /**
     * Save a new parking session or update existing one.
     * 
     * @param session Parking session to save
     */
    public void saveSession(ParkingSession session) {
        try {
            // Read-modify-write of the whole map. Sessions are keyed by plate, so saving the same
            // plate replaces the old entry, and expired sessions omitted by getAllSessions are
            // dropped from storage by this write.
            Map<String, ParkingSession> sessions = getAllSessions();
            sessions.put(session.licensePlate, session);
            saveAllSessions(sessions);
            
            Log.d(TAG, "Saved parking session for: " + session.licensePlate + " (warningReceived: " + session.warningReceived + ")");
        } catch (Exception e) {
            Log.e(TAG, "Error saving session for: " + session.licensePlate, e);
        }
    }
    
    /**
     * Get active parking session for a specific license plate.
     * 
     * @param licensePlate License plate to look for
     * @return ParkingSession if found and active, null otherwise
     */
    public ParkingSession getSession(String licensePlate) {
        try {
            Map<String, ParkingSession> sessions = getAllSessions();
            // Null both for an unknown plate and for an expired session.
            return sessions.get(licensePlate);
        } catch (Exception e) {
            Log.e(TAG, "Error getting session for: " + licensePlate, e);
            return null;
        }
    }
    
    /**
     * Get all active parking sessions.
     * 
     * @return Map of license plate to ParkingSession
     */
    public Map<String, ParkingSession> getAllSessions() {
        Map<String, ParkingSession> sessions = new HashMap<>();
        
        try {
            // A missing key reads as "{}", giving an empty map.
            String sessionsJson = preferences.getString(PREF_SESSIONS_KEY, "{}");
            JSONObject sessionsObj = new JSONObject(sessionsJson);
            
            Iterator<String> keys = sessionsObj.keys();
            while (keys.hasNext()) {
                String licensePlate = keys.next();
                // Each entry is parsed on its own, so one corrupt entry is skipped without losing
                // the rest.
                try {
                    JSONObject sessionJson = sessionsObj.getJSONObject(licensePlate);
                    ParkingSession session = new ParkingSession(sessionJson);
                    
                    // Only include active sessions
                    if (session.endTimeMillis > System.currentTimeMillis()) {
                        sessions.put(licensePlate, session);
                    } else {
                        // Only logged; the expired entry stays stored until the next
                        // saveAllSessions rewrites the map.
                        Log.d(TAG, "Removing expired session: " + licensePlate);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing session for: " + licensePlate, e);
                }
            }
        } catch (Exception e) {
            // Unreadable stored JSON yields an empty map, and the next save overwrites the stored
            // value.
            Log.e(TAG, "Error loading sessions", e);
        }
        
        return sessions;
    }
    
    /**
     * Remove a parking session.
     * 
     * @param licensePlate License plate to remove
     */
    public void removeSession(String licensePlate) {
        try {
            Map<String, ParkingSession> sessions = getAllSessions();
            // Removing an absent plate still rewrites the map.
            sessions.remove(licensePlate);
            saveAllSessions(sessions);
            
            // Also remove dismissed flag
            preferences.edit().remove(PREF_DISMISSED_PREFIX + licensePlate).apply();
            
            Log.d(TAG, "Removed parking session for: " + licensePlate);
        } catch (Exception e) {
            Log.e(TAG, "Error removing session for: " + licensePlate, e);
        }
    }
    
    /**
     * Mark notification as dismissed for a session.
     * 
     * @param licensePlate License plate to mark as dismissed
     */
    public void markAsDismissed(String licensePlate) {
        try {
            // No-op when the plate has no active session.
            ParkingSession session = getSession(licensePlate);
            if (session != null) {
                session.isDismissed = true;
                saveSession(session);
                Log.d(TAG, "Marked notification as dismissed for: " + licensePlate);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error marking as dismissed for: " + licensePlate, e);
        }
    }
    
    /**
     * Mark session as warning received.
     * 
     * @param licensePlate License plate to mark as warning received
     */
    public void markWarningAsReceived(String licensePlate) {
        try {
            ParkingSession session = getSession(licensePlate);
            if (session != null) {
                session.warningReceived = true;
                saveSession(session);
                Log.d(TAG, "Marked warning as received for: " + licensePlate);
            } else {
                Log.w(TAG, "No session found to mark warning as received for: " + licensePlate);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error marking warning as received for: " + licensePlate, e);
        }
    }
    
    /**
     * Check if a session has been marked as dismissed.
     * 
     * @param licensePlate License plate to check
     * @return true if dismissed, false otherwise
     */
    public boolean isDismissed(String licensePlate) {
        try {
            ParkingSession session = getSession(licensePlate);
            // False for a missing or expired session.
            return session != null && session.isDismissed;
        } catch (Exception e) {
            Log.e(TAG, "Error checking dismissed status for: " + licensePlate, e);
            return false;
        }
    }
    
    /**
     * Update existing session with new parking end time.
     * 
     * @param licensePlate License plate to update
     * @param dateTo Date string for parking end
     * @param totalDurationSeconds Updated duration in seconds
     */
    public void updateSessionEndTime(String licensePlate, String dateTo, int totalDurationSeconds) {
        try {
            ParkingSession session = getSession(licensePlate);
            if (session != null) {
                session.dateTo = dateTo;
                session.totalDurationSeconds = totalDurationSeconds;
                
                // Parse the dateTo string to update endTimeMillis
                try {
                    // The pattern has no zone or offset, so the text is read in the device's
                    // default time zone. parse also ignores any characters after the seconds.
                    java.text.SimpleDateFormat isoFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
                    java.util.Date endDate = isoFormat.parse(dateTo);
                    if (endDate != null) {
                        session.endTimeMillis = endDate.getTime();
                    }
                } catch (Exception parseException) {
                    Log.e(TAG, "Error parsing date, using duration fallback", parseException);
                    // The fallback counts the new duration from now, without the 60-second floor
                    // the constructor applies.
                    session.endTimeMillis = System.currentTimeMillis() + (totalDurationSeconds * 1000L);
                }
                
                saveSession(session);
                Log.d(TAG, "Updated session end time for: " + licensePlate);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating session end time for: " + licensePlate, e);
        }
    }
    
    /**
     * Clear all sessions.
     */
    public void clearAllSessions() {
        try {
            // Removes the whole sessions map; the prefixed flags are removed through a separate
            // editor below.
            preferences.edit().remove(PREF_SESSIONS_KEY).apply();
            
            // Also clear all dismissed flags
            SharedPreferences.Editor editor = preferences.edit();
            // apply updates the in-memory preferences at once, so this snapshot no longer holds
            // the sessions key.
            Map<String, ?> allPrefs = preferences.getAll();
            for (String key : allPrefs.keySet()) {
                if (key.startsWith(PREF_DISMISSED_PREFIX)) {
                    editor.remove(key);
                }
            }
            editor.apply();
            
            Log.d(TAG, "Cleared all parking sessions");
        } catch (Exception e) {
            Log.e(TAG, "Error clearing all sessions", e);
        }
    }
    
    /**
     * Get count of active sessions.
     * 
     * @return Number of active sessions
     */
    public int getActiveSessionCount() {
        // Parses the stored map on each call and counts only unexpired sessions.
        return getAllSessions().size();
    }
    
    /**
     * Check if there are any active parking sessions.
     * 
     * @return true if there are active sessions, false otherwise
     */
    public boolean hasActiveSessions() {
        return getActiveSessionCount() > 0;
    }
    
    private void saveAllSessions(Map<String, ParkingSession> sessions) {
        try {
            JSONObject sessionsObj = new JSONObject();
            for (Map.Entry<String, ParkingSession> entry : sessions.entrySet()) {
                // toJSON throws for a non-finite latitude or longitude; the exception is caught
                // below and nothing is written.
                sessionsObj.put(entry.getKey(), entry.getValue().toJSON());
            }
            
            // Use commit() instead of apply() to ensure immediate write
            boolean success = preferences.edit().putString(PREF_SESSIONS_KEY, sessionsObj.toString()).commit();
            // commit blocks and reports the result; on false the previously stored value remains.
            if (!success) {
                Log.e(TAG, "Failed to save sessions to SharedPreferences");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving all sessions", e);
        }
    }
    
    private void cleanupExpiredSessions() {
        try {
            Map<String, ParkingSession> sessions = getAllSessions();
            // getAllSessions leaves out expired entries, so fewer sessions than stored ones means
            // some have expired.
            boolean hasExpired = sessions.size() < new JSONObject(preferences.getString(PREF_SESSIONS_KEY, "{}")).length();
            
            Iterator<String> iterator = sessions.keySet().iterator();
            while (iterator.hasNext()) {
                String licensePlate = iterator.next();
                ParkingSession session = sessions.get(licensePlate);
                if (session != null && session.endTimeMillis <= System.currentTimeMillis()) {
                    sessions.remove(licensePlate);
                    hasExpired = true;
                    Log.d(TAG, "Cleaned up expired session: " + licensePlate);
                }
            }
            
            // Storage is rewritten only when an entry was found expired here.
            if (hasExpired) {
                saveAllSessions(sessions);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during cleanup", e);
        }
    }
}
