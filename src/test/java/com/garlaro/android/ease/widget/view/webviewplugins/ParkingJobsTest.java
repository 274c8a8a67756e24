/*
 * Runs the parking plugin's start, update and stop calls the way the parking page calls them. It
 * follows the results into the live activity service, its notifications, the saved session and the
 * tagged WorkManager jobs. Before each test, ParkingDriver.setUp provides a network, a battery
 * reading, a time zone, a location and a fresh WorkManager. The plugin is taken from a newly
 * opened parking screen. tearDown releases any held work and restores the time zone. startNow
 * holds WorkManager's executor so the service is running before the start job can run, then waits
 * for that job to succeed.
 */
package com.garlaro.android.ease.widget.view.webviewplugins;

import static com.garlaro.android.ease.widget.view.webviewplugins.ParkingDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.WorkInfo.State;

import com.evtevex.android.apiclient.EvteVexCredentialsManager;
import com.evtevex.beta.R;
import com.garlaro.android.ease.data.fabric.Types;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.time.Instant;

/** The parking jobs as the parking page calls them, against the stand-in's smart parking API. */
@RunWith(RobolectricTestRunner.class)
public class ParkingJobsTest {

    /**
     * The plate used in every session, work tag and expected notification text in this class.
     */
    private static final String PLATE = "WX12345";
    private SmartParkingJSPlugin mParking;

    @Before
    public void setUp() throws Exception {
        ParkingDriver.setUp();
        mParking = plugin(parkingScreen(), SmartParkingJSPlugin.PLUGIN_VARIABLE_NAME);
    }

    @After
    public void tearDown() {
        ParkingDriver.tearDown();
    }

    /** Start now as the page calls it, the service started as the system would, then the start call. */
    private ServiceController<LiveActivityService> startNow(String to) throws Exception {
        // hold parks the start job that mParking.start enqueues until the service has been created
        // and started; release lets it run.
        hold();
        mParking.start(time(0), to, PLATE);
        ServiceController<LiveActivityService> service = runService();
        release();
        assertEquals(State.SUCCEEDED, await("smart_parking_start").getState());
        return service;
    }

    private static void assertCountdown(String expected) {
        // The countdown string is the layout entry name plus the remaining time. expected is a
        // regex alternation, so "59m|1h 0m" accepts either rounding of an hour.
        assertTrue(countdown(notifications().get(0)).matches("notification_live_activity (" + expected + ")"));
    }

    @Test
    public void startNowShowsTheCountdownAndStartsTheSmartParkingCalls() throws Exception {
        String to = time(3600000);
        // to.substring(11, 16) is the HH:mm part of the yyyy-MM-dd'T'HH:mm:ss page time; for a
        // time ending "T14:30:00" it gives "14:30".
        assertTrue(text(shadowOf(startNow(to).get()).getLastForegroundNotification()).matches("Parking until \\w+ " + to.substring(11, 16) + " - " + PLATE));
        assertCountdown("59m|1h 0m");
        assertEquals(parse(to), session(PLATE).endTimeMillis);
        // After the start call, the plate's update job is queued with a 60 s initial delay.
        assertEquals(60, pending("smart_parking_update", "license_plate_" + PLATE));
        assertTrue(work("smart_parking_update").get(0).getTags().toString().matches(".*session_session_\\d+.*"));
        // Takes the first logged start request and extracts its "timestamp" JSON field, which must
        // lie within a minute of the current time.
        String request = ShadowLog.getLogsForTag("SmartParkingWorker").stream().filter(l -> l.msg.startsWith("API Request to /smart-move/start"))
                .findFirst().get().msg;
        Instant sent = Instant.parse(request.replaceAll(".*?\"timestamp\":\"([^\"]+)\".*", "$1"));
        assertTrue(sent.toString(), Math.abs(sent.toEpochMilli() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void startLaterShowsTheScheduleAndTheWorkerStartsTheCountdownAtTheStart() throws Exception {
        // A start three seconds in the future is handled as scheduled. The service intent carries
        // scheduledStartTime, and the notification reads "Parking from".
        String from = time(3000);
        mParking.start(from, time(3600000), PLATE);
        Intent start = nextService();
        assertEquals(parse(from), start.getLongExtra("scheduledStartTime", 0));
        ServiceController<LiveActivityService> service = runService(start);
        assertTrue(text(notifications().get(0)).matches("Parking from \\w+ " + from.substring(11, 16) + " - " + PLATE));
        assertTrue(pending("parking_session_start", "license_plate_" + PLATE) >= 1);

        // await runs the looper until the start job ends. By then the start time has passed, and
        // the job has asked the service to startTimer for the plate.
        assertEquals(State.SUCCEEDED, await("parking_session_start").getState());
        assertTrue(System.currentTimeMillis() >= parse(from));
        Intent startTimer = nextService();
        assertEquals("startTimer " + PLATE, startTimer.getStringExtra("action") + " " + startTimer.getStringExtra("licensePlate"));
        // startId 2 delivers startTimer to the already running service as its second command.
        service.withIntent(startTimer).startCommand(0, 2);
        assertCountdown("59m|1h 0m");
    }

    @Test
    public void updateMovesTheEndAndCancelsThePlatesPendingCalls() throws Exception {
        ServiceController<LiveActivityService> service = startNow(time(3600000));
        String to = time(7200000);
        // The update call cancels the plate's pending update job. The service applies the new end
        // only once it receives the command sent by the update.
        mParking.update(time(0), to, PLATE);

        assertEquals(State.CANCELLED, work("smart_parking_update").get(0).getState());
        service.withIntent(nextService()).startCommand(0, 2);
        assertEquals(parse(to), session(PLATE).endTimeMillis);
        assertCountdown("1h 59m|2h 0m");
        String end = expandedText(notifications().get(0), R.id.end_time);
        // The expanded notification's end time must end with the new HH:mm.
        assertTrue(end, end.endsWith(" " + to.substring(11, 16)));
    }

    @Test
    public void stopEndsTheSessionAndSendsTheStopCall() throws Exception {
        ServiceController<LiveActivityService> service = startNow(time(3600000));
        // The stop job's session tag is the user id, plate and session end in seconds, joined by
        // dashes.
        String parking = new EvteVexCredentialsManager(app()).getUserId(Types.Permission.REGISTERED_USER) + "-" + PLATE + "-"
                + session(PLATE).endTimeMillis / 1000;
        mParking.stop(time(0), PLATE);

        // The stop command removes the session and its notification and leaves the foreground,
        // while the stop job runs on its own.
        service.withIntent(nextService()).startCommand(0, 2);
        assertNull(session(PLATE));
        assertTrue(notifications().isEmpty());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(State.SUCCEEDED, await("smart_parking_stop", "session_" + parking).getState());
        // The service stops itself only after a second of looper time.
        pass(Duration.ofSeconds(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(ShadowLog.getLogsForTag("SmartParkingWorker").stream().anyMatch(l -> l.msg.equals("Stop API response: {\"status\":\"success\"}")));
    }

    @Test
    public void updateCallWarnsOnceWhenTheCarHasMovedAway() throws Exception {
        startNow(time(3600000));
        // 0.0018 degrees of latitude moves the device about 200 m north of where the session
        // started.
        locate(52.2297 + 0.0018, 21.0122);
        for (String id : new String[] {"s1", "s2"}) {
            // Two update calls with different session ids each succeed and queue the next update
            // 30 s later, not the usual 60 s.
            SmartParkingWorker.scheduleUpdateWork(app(), PLATE, id, time(3600000), 0);
            assertEquals(State.SUCCEEDED, await("smart_parking_update", "session_" + id).getState());
            assertEquals(30, pending("smart_parking_update", "session_" + id));
        }
        // Both calls saw the move, but the warning notification was posted once.
        assertTrue(session(PLATE).warningReceived);
        assertEquals(1, notifications().stream().filter(n -> "smart_parking_channel".equals(n.getChannelId())).count());
    }
}
