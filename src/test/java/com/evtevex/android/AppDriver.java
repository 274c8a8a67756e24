package com.evtevex.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevex.android.activities.ScreenActivity;
import com.evtevex.beta.R;
import com.evtevex.stub.EaseApiServer;
import com.garlaro.android.ease.activities.SplashScreenActivity;
import com.garlaro.android.ease.widget.view.ImageStreamWidget;
import com.karumi.dexter.DexterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.UncheckedIOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user would under Robolectric: starts the EASE API stand-in, answers the
 * permission requests, follows the screens the app opens and waits for them to be built.
 */
public final class AppDriver {

    private static EaseApiServer sServer;

    private AppDriver() {
    }

    private static boolean sServing;

    /** @return the stand-in, started once; null when a test of another sandbox (graphics mode) started it */
    public static synchronized EaseApiServer server() {
        if (!sServing) {
            try {
                // On the port that the app's EASE_API_URL names.
                sServer = EaseApiServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.EASE_API_URL)).getPort());
            } catch (UncheckedIOException e) {
                if (!(e.getCause() instanceof BindException)) {
                    throw e;
                }
            }
            sServing = true;
        }
        return sServer;
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Shows the permission request activities that Dexter starts for permissions not yet granted,
     * as the system would; granted permissions are answered without one.
     */
    public static void answerPermissionRequests() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                && next.getComponent() != null && DexterActivity.class.getName().equals(next.getComponent().getClassName())) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Robolectric.buildActivity(DexterActivity.class, next).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the app from its launcher activity with every permission granted. */
    public static ActivityController<SplashScreenActivity> startSplash() {
        server();
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        answerPermissionRequests();
        return splash;
    }

    /** Starts the app and returns the first screen once it is built. */
    public static ScreenActivity launch() {
        return follow(startSplash().get());
    }

    /** Starts the screen activity that `from` started last and waits for its screen. */
    public static ScreenActivity follow(Activity from) {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 10000);
        return show(next[0]);
    }

    /** Starts a screen activity for the intent and waits until its screen is built. */
    public static ScreenActivity show(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), ScreenActivity.class);
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class, intent).setup().get();
        waitUntil(() -> screen.findViewById(android.R.id.content) != null && !texts(screen).isEmpty(), 10000);
        return screen;
    }

    /** Opens the screen with this id, as a link to it would, and waits until it is built. */
    public static ScreenActivity open(String displayableId) {
        server();
        return show(new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.DATA_PARSE_SHOW_URI) + displayableId)));
    }

    /** Swipes the image stream with this tag to the item at position and taps it. */
    public static void tapItem(Activity activity, String tag, int position) {
        ImageStreamWidget stream = activity.getWindow().getDecorView().findViewWithTag(tag);
        stream.setPosition(String.valueOf(position));
        View view = stream.findViewById(R.id.image_stream_view);
        touch(view, 10, 50, view.getWidth() / 2f, view.getWidth() / 2f);
    }

    /** Touches the view at height y: DOWN at the first x, MOVE at the next ones, UP at the last, stepMs apart. */
    public static void touch(View view, float y, long stepMs, float... xs) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * stepMs, action, xs[i], y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    public static <T extends View> List<T> find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    /** @return the texts of the visible text views of the activity */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : find(activity, TextView.class)) {
            if (view.isShown() && view.getText().length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
