/*
 * Checks that cache names form one registry shared by BitmapCache and PersistentCache. A name can
 * be created only once, and lookup returns the cache that was created. Each cache writes its bytes
 * into a folder named after it under the app cache dir. The test expects "default" to be taken
 * already when it starts.
 */
package com.garlaro.cnl.android.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;

import com.garlaro.cnl.android.cache.persistent.PersistentCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheNamesTest {

    /**
     * Passes only if creating a cache under this name throws IllegalStateException; a successful
     * creation fails the test, with the name as its message.
     */
    private static void expectTaken(Application app, String name) {
        try {
            BitmapCache.createCache(app, name);
            fail(name);
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void eachNameGetsOneCacheWithItsOwnFolderAndTheAppHasTheDefault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        expectTaken(app, "default");
        BitmapCache thumbs = BitmapCache.createCache(app, "thumbs");
        assertSame(thumbs, BitmapCache.getCache("thumbs"));
        assertSame(thumbs.getPersistentCache(), PersistentCache.getCache("thumbs"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        thumbs.put("logo", png.toByteArray());
        // The stored file holds exactly the PNG bytes given to put, under the thumbs folder of the
        // app cache dir.
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(app.getCacheDir(), "thumbs/96d6f2e7e1f705ab5e59c84a6dc009b2").toPath()));
        // An entry put into one named cache is not visible through the default cache.
        assertNull(BitmapCache.getCache().get("logo"));

        PersistentCache.createCache(app, "raw");
        // A name taken by a PersistentCache also blocks a BitmapCache of the same name.
        expectTaken(app, "raw");
    }
}
