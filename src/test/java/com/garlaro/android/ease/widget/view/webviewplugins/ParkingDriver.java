package com.garlaro.android.ease.widget.view.webviewplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.evtevex.android.AppDriver;
import com.evtevex.android.activities.ScreenActivity;
import com.evtevex.beta.R;
import com.garlaro.android.ease.widget.view.WebViewWidget;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Drives the parking part: an online device with a location, WorkManager, the parking screen, the service. */
public final class ParkingDriver {

    private static final SimpleDateFormat PAGE_TIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static Location sCurrent;
    private static TimeZone sZone;
    private static volatile CountDownLatch sGate = new CountDownLatch(0);

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Online, battery not low, off UTC, at a place; a fresh WorkManager (its statics outlive tests). */
    public static void setUp() throws ReflectiveOperationException {
        sZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        PAGE_TIME.setTimeZone(TimeZone.getDefault());
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkManagerImpl.setDelegate(null);
        ExecutorService workers = Executors.newFixedThreadPool(2);
        WorkManager.initialize(app(), new Configuration.Builder().setTaskExecutor(Executors.newSingleThreadExecutor())
                .setExecutor(work -> workers.execute(() -> {
                    try {
                        sGate.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    work.run();
                })).build());
        locate(52.2297, 21.0122);
    }

    public static void tearDown() {
        release();
        TimeZone.setDefault(sZone);
    }

    /** Holds the work that WorkManager starts from now until release(). */
    public static void hold() {
        sGate = new CountDownLatch(1);
    }

    public static void release() {
        sGate.countDown();
    }

    private static ShadowLocationManager locations() {
        return shadowOf(app().getSystemService(LocationManager.class));
    }

    /** Puts the device there (the last known location and the next fixes); NaN: no location at all. */
    public static void locate(double latitude, double longitude) {
        sCurrent = Double.isNaN(latitude) ? null : new Location(LocationManager.GPS_PROVIDER);
        for (String provider : app().getSystemService(LocationManager.class).getAllProviders()) {
            locations().setProviderEnabled(provider, sCurrent != null);
        }
        if (sCurrent != null) {
            sCurrent.setLatitude(latitude);
            sCurrent.setLongitude(longitude);
            sCurrent.setTime(System.currentTimeMillis());
            locations().simulateLocation(sCurrent);
        }
    }

    /** Starts the app as a new user and taps the "Smart parking" tile of the start screen. */
    public static ScreenActivity parkingScreen() {
        ScreenActivity start = AppDriver.launch();
        AppDriver.tapItem(start, "menu", 2);
        Intent[] next = new Intent[1];
        AppDriver.waitUntil(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null, 10000);
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class, next[0].setClass(app(), ScreenActivity.class)).setup().get();
        AppDriver.waitUntil(() -> !AppDriver.find(screen, WebViewWidget.class).isEmpty(), 10000);
        return screen;
    }

    /** @return the page's window[name] */
    public static <T> T plugin(Activity activity, String name) {
        return (T) shadowOf(AppDriver.find(activity, WebViewWidget.class).get(0)).getJavascriptInterface(name);
    }

    /** @return the time offsetMs from now as the page writes it */
    public static String time(long offsetMs) {
        return PAGE_TIME.format(new Date(System.currentTimeMillis() + offsetMs));
    }

    public static long parse(String time) throws Exception {
        return PAGE_TIME.parse(time).getTime();
    }

    public static ParkingSessionManager.ParkingSession session(String plate) {
        return new ParkingSessionManager(app()).getSession(plate);
    }

    public static Intent nextService() {
        return shadowOf(app()).getNextStartedService();
    }

    /** Starts the service as the system would, with this start (default: the app's next). */
    public static ServiceController<LiveActivityService> runService(Intent... start) {
        return Robolectric.buildService(LiveActivityService.class, start.length > 0 ? start[0] : nextService()).create().startCommand(0, 1);
    }

    /** Advances the main looper's clock (the service's timers). */
    public static void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    public static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    public static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** @return the text of the view with this id in the expanded parking notification */
    public static String expandedText(Notification notification, int id) {
        TextView view = notification.bigContentView.apply(app(), new FrameLayout(app())).findViewById(id);
        return view.getText().toString();
    }

    /** @return "<layout name> <countdown>" of the expanded parking notification */
    public static String countdown(Notification notification) {
        return app().getResources().getResourceEntryName(notification.bigContentView.getLayoutId()) + " " + expandedText(notification, R.id.time_text);
    }

    public static List<WorkInfo> work(String... tags) throws Exception {
        List<WorkInfo> found = new ArrayList<>(WorkManager.getInstance(app()).getWorkInfosByTag(tags[0]).get());
        found.removeIf(info -> !info.getTags().containsAll(Arrays.asList(tags)));
        return found;
    }

    /** @return the initial delay (s) of the work with these tags that has not run yet, or -1 */
    public static long pending(String... tags) throws Exception {
        for (WorkInfo info : work(tags)) {
            if (info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() == 0) {
                return Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(app()).getWorkDatabase()
                        .workSpecDao().getWorkSpec(info.getId().toString()).initialDelay / 1000).get();
            }
        }
        return -1;
    }

    /** Runs the main looper and its clock until a work with these tags has ended or asked for a retry. */
    public static WorkInfo await(String... tags) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            pass(Duration.ofMillis(100));
            if (sCurrent != null && !locations().getLocationUpdateListeners().isEmpty()) {
                try {
                    locations().simulateLocation(sCurrent);
                } catch (RuntimeException e) {
                    // that request has just ended
                }
            }
            for (WorkInfo info : work(tags)) {
                if (info.getState().isFinished() || info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0) {
                    return info;
                }
            }
        }
        throw new AssertionError("work " + Arrays.toString(tags) + " did not run: " + work(tags));
    }
}
