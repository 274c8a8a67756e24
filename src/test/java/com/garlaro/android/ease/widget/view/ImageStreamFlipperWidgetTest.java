/*
 * Checks ImageStreamFlipperWidget inside the app's screen. CountingScreen wraps its ImageLoader
 * and records every requested image id. Real time is waited out through AppDriver.waitUntil. The
 * first test shows two flippers and checks when images are requested and that the flipper's first
 * flip with no interval set takes at least 10 s. It also checks that a detached flipper starts no
 * new java.util.Timer thread. The second test checks that taps on a null item of a stream and of a
 * flipper do nothing.
 */
package com.garlaro.android.ease.widget.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.evtevex.android.AppDriver;
import com.evtevex.android.activities.ScreenActivity;
import com.evtevex.zxing.ZxingLayoutResolver;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.net.ImageLoader;
import com.garlaro.android.ease.net.RequestSender;
import com.garlaro.cnl.android.ui.imagestream.ImageStreamView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ImageStreamFlipperWidgetTest {

    /** The app's screen with the image loads of its widgets counted. */
    public static class CountingScreen extends ScreenActivity {
        /**
         * Image ids in request order, duplicates kept, so later requests show up as a longer list.
         */
        final List<String> mAsked = new ArrayList<>();
        private ImageLoader mLoader;

        @Override
        public ImageLoader getImageLoader() {
            // Created once and reused, so every widget on the screen shares one counting loader.
            if (mLoader == null) {
                mLoader = new ImageLoader(this, new RequestSender(this)) {
                    @Override
                    public void loadImage(String imageId, ImageLoadingListener listener) {
                        mAsked.add(imageId);
                        super.loadImage(imageId, listener);
                    }
                };
            }
            return mLoader;
        }
    }

    private static void sleep(long ms) {
        // Waits until the wall clock passes the deadline, with 5 s of slack on waitUntil's own
        // limit.
        long end = System.currentTimeMillis() + ms;
        AppDriver.waitUntil(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    @Test
    public void flipsAfterTenSecondsWhenUnsetPrefetchesAndAsksNoMoreOnceAnImageFailed() throws Exception {
        AppDriver.server();
        CountingScreen screen = Robolectric.buildActivity(CountingScreen.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("evtevex://show?id=summary"))).setup().get();
        AppDriver.waitUntil(() -> !AppDriver.texts(screen).isEmpty(), 10000);
        // A flipper with two items and no flip interval; the second item exits when clicked.
        String flipper = "{\"type\":\"imageStreamFlipper\",\"height\":\"100\",\"items\":[{\"imageId\":\"%s\"},"
                + " {\"imageId\":\"%s\",\"onClick\":{\"type\":\"exit\"}}]}";
        WidgetLayout layout = JsonMapperProvider.getJsonMapper().readValue("{\"type\":\"container\",\"children\":["
                + String.format(flipper, "flip_first", "flip_second") + ", " + String.format(flipper, "missing", "flip_next") + "]}", WidgetLayout.class);
        View flippers = new ZxingLayoutResolver(screen).resolveLayout(layout, 0, false, true, Types.UIGeneration.ALPHA);
        // Taken just before the flippers are attached, which is when timing of the first flip
        // starts.
        long start = System.currentTimeMillis();
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(flippers);
        // The first flipper, whose first image loads, is the one whose flip is timed.
        ImageStreamFlipperWidget timed = AppDriver.find(flippers, ImageStreamFlipperWidget.class).get(0);

        sleep(2000);
        String asked = screen.mAsked.toString();
        // Within 2 s the next images are already requested, and so are both images of the second
        // flipper, whose first image does not exist.
        assertTrue(asked, screen.mAsked.containsAll(Arrays.asList("flip_second", "missing", "flip_next")));
        sleep(1000);
        // One second later, no further ids have been requested.
        assertEquals(asked, screen.mAsked.toString());

        // The flip is seen when the drawable stops being a BitmapDrawable; up to 20 s is allowed.
        AppDriver.waitUntil(() -> timed.getDrawable().getClass() != BitmapDrawable.class, 20000);
        long flippedAfter = System.currentTimeMillis() - start;
        assertTrue(flippedAfter + " ms", flippedAfter >= 10000);
        ((ViewGroup) flippers.getParent()).removeView(flippers);

        // Its image shown again once detached, as a late image load does: no new flip timer.
        Set<Thread> timers = timers();
        // Measuring again as a detached view, as a late image load would, must not start a timer.
        timed.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        Set<Thread> started = timers();
        // Only threads that exist after the measure and not before are left.
        started.removeAll(timers);
        assertTrue(started.toString(), started.isEmpty());
    }

    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        // java.util.Timer names its threads "Timer-" followed by a number, so only timer threads
        // remain.
        timers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
        return timers;
    }

    @Test
    public void tapsOnEmptyItemsOfAStreamAndAFlipperDoNothing() throws Exception {
        ScreenActivity screen = AppDriver.open("widgets");
        // The null first item is an empty slot; only the second item has an exit action.
        String items = "[null, {\"imageId\":\"tile_a\",\"onClick\":{\"type\":\"exit\"}}]";
        WidgetLayout layout = JsonMapperProvider.getJsonMapper().readValue("{\"type\":\"container\",\"children\":[{\"type\":\"imageStream\","
                + "\"items\":" + items + "}, {\"type\":\"imageStreamFlipper\",\"height\":\"100\",\"items\":" + items + "}]}", WidgetLayout.class);
        View widgets = new ZxingLayoutResolver(screen).resolveLayout(layout, 0, false, true, Types.UIGeneration.ALPHA);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(widgets);
        // Gives AppDriver.waitUntil one pass before the stream's width is read.
        sleep(0);
        ImageStreamView stream = AppDriver.find(widgets, ImageStreamView.class).get(0);
        float mid = stream.getWidth() / 2f;

        AppDriver.touch(stream, 10, 50, mid, mid);
        AppDriver.find(widgets, ImageStreamFlipperWidget.class).get(0).performClick();
        // Neither tap finished the screen, so the exit action of the second item did not run.
        assertFalse(screen.isFinishing());
    }
}
