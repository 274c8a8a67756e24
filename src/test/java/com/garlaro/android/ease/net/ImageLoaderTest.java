/*
 * Checks ImageLoader against AppDriver's server. Two requests for one id and one request for an
 * unknown id must produce three callbacks, each on the main looper. Then getImage must return the
 * cached image fitted to a requested box, unscaled for a zero box, and null for the id that
 * failed.
 */
package com.garlaro.android.ease.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.evtevex.android.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void loadsByIdOnceForAllWaitingScalesToFitAndReportsUnknownIds() {
        // Starts the app's test server that the loader's RequestSender talks to.
        AppDriver.server();
        Application app = RuntimeEnvironment.getApplication();
        ImageLoader loader = new ImageLoader(app, new RequestSender(app));
        List<String> heard = new ArrayList<>();
        ImageLoader.ImageLoadingListener listener = new ImageLoader.ImageLoadingListener() {
            @Override
            public void onImageLoaded(String imageId) {
                // The appended boolean records whether the callback ran on the main looper, so the
                // expected strings end in "true".
                heard.add("loaded " + imageId + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onImageError(String imageId) {
                heard.add("error " + imageId + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        loader.loadImage("zone_a", listener);
        // The same id asked twice while the first load is pending: both listener calls must be
        // answered.
        loader.loadImage("zone_a", listener);
        loader.loadImage("no_such", listener);
        AppDriver.waitUntil(() -> heard.size() == 3, 10000);
        // Callbacks may arrive in any order, so the list is sorted before it is compared.
        Collections.sort(heard);
        assertEquals(Arrays.asList("error no_suchtrue", "loaded zone_atrue", "loaded zone_atrue"), heard);

        Bitmap fitted = loader.getImage("zone_a", 80, 100, Bitmap.Config.ARGB_8888);
        // The 160-pixel-wide image fitted into an 80x100 box comes out 80x80: the width bounds the
        // scale at one half, and the height follows.
        assertEquals("80x80", fitted.getWidth() + "x" + fitted.getHeight());
        // A 0x0 box returns the image at its loaded size, 160 pixels wide.
        assertEquals(160, loader.getImage("zone_a", 0, 0, null).getWidth());
        // An id whose load failed yields no image.
        assertNull(loader.getImage("no_such", 10, 10, null));
    }
}
