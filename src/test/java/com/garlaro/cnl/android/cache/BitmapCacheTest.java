/*
 * Two Robolectric tests of the cache layers. One covers the in-memory bitmap cache, which drops
 * the least recently used bitmaps and decodes them again from their files. The other covers the
 * file cache, which names files by a hash of the key, deletes the oldest files when over its size
 * limit, and removes files by age or all at once.
 */
package com.garlaro.cnl.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.garlaro.cnl.android.cache.persistent.PersistentCache;
import com.garlaro.cnl.android.utils.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Produces a 10x10 PNG encoded by the JVM's ImageIO; the reload check below reads its width
     * back.
     */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void memoryKeepsTheRecentlyUsedAndRecreatesEvictedBitmapsFromTheirFiles() throws IOException {
        BitmapCache cache = BitmapCache.createCache(mApp, "memory");
        cache.setMaxSize(1000, -1);
        cache.put("a", png());
        cache.put("b", png());
        Bitmap a = cache.get("a");
        Bitmap b = cache.get("b");
        // Reading a again makes it the most recently used entry, so b is the one the test expects
        // to be dropped when c is added under the 1000 limit.
        cache.get("a");
        cache.put("c", png());

        assertSame(a, cache.get("a"));
        Bitmap reloaded = cache.get("b");
        // b comes back as a new Bitmap decoded from its file, still 10 px wide.
        assertNotSame(b, reloaded);
        assertEquals(10, reloaded.getWidth());
        assertNull(cache.get("never stored"));

        cache.remove("a");
        // Removing an entry does not recycle the Bitmap a caller still holds, but afterwards
        // neither memory nor the file gives it back.
        assertFalse(a.isRecycled());
        assertNull(cache.get("a"));
        cache.removeAll();
        assertNull(cache.get("b"));
        assertNull(cache.get("c"));
    }

    @Test
    public void filesAreNamedByMd5TrimmedOldestFirstAndRemovedByAge() {
        PersistentCache files = PersistentCache.createCache(mApp, "files");
        // Three 100-byte entries make 300 bytes against this 250 limit, so the third put must
        // delete one file.
        files.setMaxSize(250);
        long now = System.currentTimeMillis();
        files.put("a", new byte[100]);
        File a = new File(mApp.getCacheDir(), "files/0cc175b9c0f1b6a831c399e269772661");
        // Back-dating the files fixes their order: a is oldest, then b, and c is fresh, so a is
        // the file trimmed.
        assertTrue(a.setLastModified(now - 3000));
        files.put("b", new byte[100]);
        // getFile takes the hash of the key, here built from bytes and for c from the string; both
        // forms are expected to match the names that put uses.
        File b = files.getFile(CryptoUtils.md5("b".getBytes()));
        assertTrue(b.setLastModified(now - 2000));
        files.put("c", new byte[100]);
        File c = files.getFile(CryptoUtils.md5("c"));

        assertFalse(a.exists());
        assertTrue(b.exists() && c.exists());
        // b is about 2000 ms old and c is new, so an age limit of 1000 removes only b.
        files.removeOlder(1000);
        assertFalse(b.exists());
        assertTrue(c.exists());
        files.remove("c");
        assertFalse(c.exists());
        files.put("d", new byte[10]);
        files.removeAll();
        assertFalse(files.getFile(CryptoUtils.md5("d")).exists());
    }
}
