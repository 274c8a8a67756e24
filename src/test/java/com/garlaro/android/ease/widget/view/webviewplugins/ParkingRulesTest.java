/*
 * Tests the live activity service's commands, the plugin's argument checks,
 * ParkingSessionManager's stored sessions and the outcomes of the three SmartParkingWorker jobs.
 * Before each test, ParkingDriver.setUp and AppDriver.server() run, and tearDown restores the time
 * zone. Sessions are written directly with save and credentials with signIn. Service commands are
 * intents passed to send, which creates the service on the first command and reuses it afterwards.
 * Several tests therefore first send a dismiss for a plate with no session, only to have a running
 * service before their sessions exist.
 */
package com.garlaro.android.ease.widget.view.webviewplugins;

import static com.garlaro.android.ease.widget.view.webviewplugins.ParkingDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.WorkInfo.State;

import com.evtevex.android.AppDriver;
import com.evtevex.android.apiclient.EvteVexCredentialsManager;
import com.garlaro.android.ease.data.fabric.Types;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** The service's commands and layouts, the plugin's checks, the kept sessions, the branches of the calls. */
@RunWith(RobolectricTestRunner.class)
public class ParkingRulesTest {

    /**
     * Null until the first send, which builds the service. Each later send goes to this same
     * instance.
     */
    private ServiceController<LiveActivityService> mService;

    @Before
    public void setUp() throws Exception {
        ParkingDriver.setUp();
        AppDriver.server();
    }

    @After
    public void tearDown() {
        ParkingDriver.tearDown();
    }

    /**
     * Saves a session for plate, then sets endTimeMillis explicitly to now plus endInMs, so the
     * end does not depend on reading back the text time. A negative endInMs saves a session that
     * has already ended.
     */
    private static void save(String plate, long endInMs) {
        ParkingSessionManager.ParkingSession session = new ParkingSessionManager.ParkingSession(plate, 52.2, 21.0, time(endInMs), 3600);
        session.endTimeMillis = System.currentTimeMillis() + endInMs;
        new ParkingSessionManager(app()).saveSession(session);
    }

    /**
     * Stores registered-user credentials. Every worker job below fails when it runs without them.
     */
    private static void signIn() {
        new EvteVexCredentialsManager(app()).setCredentials(Types.Permission.REGISTERED_USER, "u1", "s1");
    }

    @Test
    public void pluginCallsWithMissingOrBadArgumentsDoNothing() throws Exception {
        // Each call below misses a value, has a blank one, has an unparseable time, or ends in the
        // past, and the last start comes with no location. None of them may start the service or
        // queue work.
        SmartParkingJSPlugin parking = new SmartParkingJSPlugin(app(), null, null);
        parking.start(null, time(60000), "P");
        parking.start(time(0), " ", "P");
        parking.start(time(0), time(60000), " ");
        parking.start(time(0), "tomorrow", "P");
        parking.start(time(-120000), time(-60000), "P");
        parking.update(time(0), time(60000), "");
        parking.update(time(0), null, "P");
        parking.stop(time(0), " ");
        locate(Double.NaN, 0);
        parking.start(time(0), time(60000), "P");
        assertNull(nextService());
        assertTrue(work("license_plate_P").isEmpty() && work("license_plate_ ").isEmpty());

        // A stop without a time still sends stop to the service but queues no stop call.
        parking.stop(null, "P");
        assertEquals("stop", nextService().getStringExtra("action"));
        assertTrue(work("smart_parking_stop").isEmpty());
    }

    @Test
    public void sessionsAreKeptPerPlateUntilTheirEnd() throws Exception {
        ParkingSessionManager sessions = new ParkingSessionManager(app());
        // Saving B twice keeps one session per plate, and the later save's end wins, so the count
        // is 2.
        save("A", 3600000);
        save("B", 3600000);
        save("B", 7200000);
        assertEquals(2, sessions.getActiveSessionCount());
        assertEquals(System.currentTimeMillis() + 7200000, sessions.getSession("B").endTimeMillis, 1000);
        // A session built with a 30 s duration reports 60 s.
        assertEquals(60, new ParkingSessionManager.ParkingSession("C", 0, 0, "", 30).totalDurationSeconds);
        // The dismissal flag persists, so a new manager reads it back.
        sessions.markAsDismissed("A");
        sessions.markWarningAsReceived("A");
        assertTrue(new ParkingSessionManager(app()).isDismissed("A") && sessions.getSession("A").warningReceived);
        assertFalse(sessions.isDismissed("B") || sessions.getSession("B").warningReceived);

        String to = time(5400000);
        sessions.updateSessionEndTime("B", to, 5400);
        assertEquals(parse(to), sessions.getSession("B").endTimeMillis);
        // An end that cannot be parsed falls back to now plus the given seconds, here 120 s.
        sessions.updateSessionEndTime("B", "soon", 120);
        assertEquals(System.currentTimeMillis() + 120000, sessions.getSession("B").endTimeMillis, 1000);

        // A session saved as already ended is not returned.
        save("X", -1);
        assertNull(sessions.getSession("X"));
        sessions.removeSession("A");
        assertNull(sessions.getSession("A"));
        // After A is removed only B counts, because the ended X is not counted either.
        assertEquals(1, sessions.getActiveSessionCount());
    }

    @Test
    public void startCallFailsWithoutSessionOrUserGoesOnIfTheApiFails() throws Exception {
        // N1 has no session, and N2 has one but no user is signed in. The start job fails in both
        // cases, and no update job is queued.
        save("N2", 3600000);
        for (String plate : new String[] {"N1", "N2"}) {
            SmartParkingWorker.scheduleStartWork(app(), plate, 52.2, 21.0, time(3600000));
            assertEquals(State.FAILED, await("smart_parking_start", "license_plate_" + plate).getState());
        }
        assertTrue(work("smart_parking_update").isEmpty());

        // Once signed in with a saved session, the start job for plate " " still succeeds and
        // queues the update call with a 300 s delay.
        signIn();
        save(" ", 3600000);
        SmartParkingWorker.scheduleStartWork(app(), " ", 52.2, 21.0, time(3600000));
        assertEquals(State.SUCCEEDED, await("smart_parking_start", "license_plate_ ").getState());
        assertEquals(300, pending("smart_parking_update", "license_plate_ "));
    }

    @Test
    public void updateCallEndsWithoutSessionFailsWithoutUserGoesOnIfTheApiFails() throws Exception {
        // Without a user the update job fails.
        save("F", 3600000);
        SmartParkingWorker.scheduleUpdateWork(app(), "F", "f", time(3600000), 0);
        assertEquals(State.FAILED, await("session_f").getState());
        save("D", 3600000);
        new ParkingSessionManager(app()).markAsDismissed("D");
        signIn();
        // With a user, a plate with no session ("gone") and a dismissed session both end
        // successfully without a follow-up. Only one job carries their tag.
        for (String plate : new String[] {"gone", "D"}) {
            SmartParkingWorker.scheduleUpdateWork(app(), plate, plate, time(3600000), 0);
            assertEquals(State.SUCCEEDED, await("session_" + plate).getState());
            assertEquals(1, work("session_" + plate).size());
        }
        // The update job for plate " " succeeds and still queues the next update 60 s later.
        save(" ", 3600000);
        SmartParkingWorker.scheduleUpdateWork(app(), " ", "b", time(3600000), 0);
        assertEquals(State.SUCCEEDED, await("session_b").getState());
        assertEquals(60, pending("session_b"));
    }

    @Test
    public void stopCallFailsWithoutUserAndIsDoneEvenWhenTheApiFails() throws Exception {
        // The stop job fails without a user. With one, it succeeds even for plate " ".
        SmartParkingWorker.scheduleStopWork(app(), "P", "p");
        assertEquals(State.FAILED, await("session_p").getState());
        signIn();
        SmartParkingWorker.scheduleStopWork(app(), " ", "b");
        assertEquals(State.SUCCEEDED, await("session_b").getState());
    }

    @Test
    public void callsWithoutALocationAreRetried() throws Exception {
        signIn();
        save("R", 3600000);
        // With no location, the update and stop jobs end ENQUEUED after a run attempt, meaning
        // they asked for a retry. await returns on that state.
        locate(Double.NaN, 0);
        SmartParkingWorker.scheduleUpdateWork(app(), "R", "u", time(3600000), 0);
        SmartParkingWorker.scheduleStopWork(app(), "R", "s");
        assertEquals(State.ENQUEUED, await("session_u").getState());
        assertEquals(State.ENQUEUED, await("session_s").getState());
    }

    /**
     * Builds a service command with the action, licensePlate and dateTo extras, any of which may
     * be null.
     */
    private static Intent command(String action, String plate, String dateTo) {
        return new Intent(app(), LiveActivityService.class).putExtra("action", action).putExtra("licensePlate", plate).putExtra("dateTo", dateTo);
    }

    private void send(String action, String plate, String dateTo) {
        send(command(action, plate, dateTo));
    }

    /**
     * The first command builds, creates and starts the service with startId 1. Later commands go
     * to the same instance with startId 2.
     */
    private void send(Intent command) {
        mService = mService == null ? runService(command) : mService.withIntent(command).startCommand(0, 2);
    }

    /** A session with endInMs left, started as ParkingSessionStartWorker starts it. */
    private void startTimer(String plate, long endInMs) {
        save(plate, endInMs);
        send("startTimer", plate, null);
    }

    /**
     * Picks the notification whose text ends with " - " plus the plate; get() throws if there is
     * none.
     */
    private static String countdown(String plate) {
        return ParkingDriver.countdown(notifications().stream().filter(n -> text(n).endsWith(" - " + plate)).findFirst().get());
    }

    @Test
    public void dismissHidesTheSessionForGood() {
        // Replaying the notification's deleteIntent as a command is what a user swiping it away
        // sends.
        send("start", "A1", time(3600000));
        send(shadowOf(notifications().get(0).deleteIntent).getSavedIntent());

        // The session is kept but marked dismissed. A second later the service has stopped itself,
        // and a newly created service does not show it again.
        assertTrue(notifications().isEmpty() && session("A1").isDismissed);
        pass(Duration.ofSeconds(1));
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
        mService.destroy();
        Robolectric.buildService(LiveActivityService.class).create();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void countdownLayoutTurnsWarningAtFifteenAndCriticalAtTenMinutes() {
        send("dismiss", "-", null);
        // Each end sits just above or just below 15 and 10 minutes. N and W1 both show 15m, but
        // only W1 uses the warning layout; W2 and C both show 10m, but only C is critical.
        startTimer("N", 901900);
        startTimer("W1", 900900);
        startTimer("W2", 601900);
        startTimer("C", 600900);
        assertEquals("notification_live_activity 15m", countdown("N"));
        assertEquals("notification_live_activity_warning 15m", countdown("W1"));
        assertEquals("notification_live_activity_warning 10m", countdown("W2"));
        assertEquals("notification_live_activity_critical 10m", countdown("C"));
        // Five minutes later W1 is at 10m and has crossed into the critical layout.
        pass(Duration.ofMinutes(5));
        assertEquals("notification_live_activity_critical 10m", countdown("W1"));
    }

    @Test
    public void sessionIsRemovedAtItsEnd() {
        send("dismiss", "-", null);
        // With 30900 ms left the countdown shows 30s in the critical layout. After 20 s it shows
        // 10s, and after 12 more s the end has passed.
        startTimer("E", 30900);
        assertEquals("notification_live_activity_critical 30s", countdown("E"));
        pass(Duration.ofSeconds(20));
        assertEquals("notification_live_activity_critical 10s", countdown("E"));
        pass(Duration.ofSeconds(12));

        assertNull(session("E"));
        assertTrue(notifications().isEmpty());
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
    }

    @Test
    public void aSecondStartTimerOrARestartKeepsOneCountdownPerSession() {
        send("dismiss", "-", null);
        // A second startTimer and an update to one hour away follow. After 32 s the session still
        // shows 59m, so the first 30 s countdown did not end it.
        startTimer("T", 30900);
        send("startTimer", "T", null);
        send("update", "T", time(3600000));
        pass(Duration.ofSeconds(32));
        assertEquals("notification_live_activity 59m", countdown("T"));

        mService.destroy();
        // A new service started with no intent picks up the saved session R and ends it on time.
        save("R", 30900);
        mService = Robolectric.buildService(LiveActivityService.class).create().startCommand(0, 1);
        pass(Duration.ofSeconds(32));
        assertNull(session("R"));
        assertTrue(notifications().stream().noneMatch(n -> text(n).endsWith(" - R")));
    }

    @Test
    public void theForegroundMovesToARemainingSessionWhenItsSessionEnds() {
        // Stopping F1 moves the foreground notification to F2 and leaves a single notification.
        send("start", "F1", time(3600000));
        send("start", "F2", time(3600000));
        send("stop", "F1", "");

        assertTrue(text(shadowOf(mService.get()).getLastForegroundNotification()).endsWith(" - F2"));
        assertEquals(1, notifications().size());
    }

    @Test
    public void scheduledSessionLastsUntilItsDateToAndComesBackAfterARestart() throws Exception {
        String from = time(7200000);
        String to = time(9000000);
        // A scheduled start: the session end comes from dateTo, and the text shows the start time.
        send(command("start", "S1", to).putExtra("durationSeconds", 1800).putExtra("scheduled", true).putExtra("scheduledStartTime", parse(from)));

        assertEquals(parse(to), session("S1").endTimeMillis);
        assertTrue(text(notifications().get(0)).matches("Parking from \\w+ " + from.substring(11, 16) + " - S1"));
        // After the service is destroyed, a newly created service puts S1 back in the foreground.
        mService.destroy();
        assertTrue(text(shadowOf(Robolectric.buildService(LiveActivityService.class).create().get()).getLastForegroundNotification()).endsWith(" - S1"));
    }

    @Test
    public void updateAndStopFollowTheirDateTo() throws Exception {
        String to = time(3600000);
        send("start", "U", to);
        // A blank dateTo leaves the end unchanged. A stop with a later dateTo moves the end rather
        // than ending the session, and a start with an earlier end keeps the later one.
        send("update", "U", " ");
        assertEquals(parse(to), session("U").endTimeMillis);
        String later = time(5400000);
        send("stop", "U", later);
        assertEquals(parse(later), session("U").endTimeMillis);
        send("start", "U", time(600000));
        assertEquals(parse(later), session("U").endTimeMillis);
        // An update to a time in the past removes the session, and so does a stop with an empty
        // dateTo.
        send("update", "U", time(-1000));
        assertNull(session("U"));

        send("start", "V", to);
        send("stop", "V", "");
        assertNull(session("V"));
        assertTrue(notifications().isEmpty());
    }
}
