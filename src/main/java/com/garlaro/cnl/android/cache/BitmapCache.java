/*
 * Two-level bitmap cache: an in-memory LRU of decoded Bitmaps, sized in bytes, in front of a named
 * PersistentCache that stores the raw bytes. put writes the bytes to disk first and then decodes
 * them into memory. get reads only the LRU, whose create hook decodes the disk file named by the
 * MD5 of the key. Instances are built once per name through createCache and found again through
 * getCache.
 */
package com.garlaro.cnl.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garlaro.cnl.android.cache.persistent.PersistentCache;
import com.garlaro.cnl.android.cache.temporary.algorithms.LRUCache;
import com.garlaro.cnl.android.utils.CryptoUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache implements IObjectCache<Bitmap> {

    /**
     * Shared by all callers and guarded by the static synchronized methods; entries are never
     * removed, so a name stays taken.
     */
    private static Map<String, BitmapCache> cacheMap = new HashMap<>();
    private LRUCache<String, Bitmap> tempCache;
    private PersistentCache persCache;

    @Override
    public Bitmap get(String name) {
        return tempCache.get(name);
    }

    @Override
    public void put(String name, byte[] data) {
        persCache.put(name, data);
        // Bytes that do not decode leave a null bitmap; they stay on disk but are not added to
        // memory.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null) {
            tempCache.put(name, bitmap);
        }
    }

    @Override
    public void remove(String name) {
        // Not recycled: a view may still show the bitmap that get returned.
        tempCache.remove(name);

        persCache.remove(name);
    }

    @Override
    public void removeOlder(long milliseconds) {
        persCache.removeOlder(milliseconds);
    }

    @Override
    public void removeAll() {
        tempCache.evictAll();
        persCache.removeAll();
    }

    public static synchronized BitmapCache createCache(Context context) {
        return createCache(context, "default");
    }

    public static synchronized BitmapCache createCache(Context context, String name) {
        if (context == null || name == null) {
            throw new NullPointerException("context == null || name == null");
        }
        // A name must be new to both this map and PersistentCache, so each bitmap cache owns its
        // own persistent cache.
        if (cacheMap.containsKey(name)) {
            throw new IllegalStateException("Bitmap cache " + name + " already exists");
        }
        if (PersistentCache.getCache(name) != null) {
            throw new IllegalStateException("Persistent cache " + name + " already exists." +
                    " It cannot be linked with new bitmap cache.");
        }
        // -2 picks the default memory size; the persistent size -2 is passed unchanged to
        // setMaxSize.
        BitmapCache cache = new BitmapCache(context, name, -2, -2);
        cacheMap.put(name, cache);
        return cache;
    }

    public static synchronized BitmapCache getCache() {
        return getCache("default");
    }

    public static synchronized BitmapCache getCache(String name) {
        return cacheMap.get(name);
    }

    @Override
    public synchronized void setMaxSize(int tempSize, long persSize) {
        tempCache.setSize(tempSize);
        persCache.setMaxSize(persSize);
    }

    /**
     * @return The persistent cache linked with this bitmap cache
     */
    @Override
    public PersistentCache getPersistentCache() {
        return persCache;
    }

    private BitmapCache(Context context, String type, int tempSize, long persSize) {
        // Create temporary cache
        if (context == null) {
            throw new IllegalStateException("Context == null");
        }
        if (tempSize == -2) {
            // A 256 MB heap limit gives a 64 MB budget, measured in bytes through sizeOf.
            tempCache = getTempCache((int) Math.round(Runtime.getRuntime().maxMemory() * 0.25));
        } else {
            tempCache = getTempCache(tempSize);
        }

        persCache = PersistentCache.createCache(context, type);
        persCache.setMaxSize(persSize);
    }

    private LRUCache<String, Bitmap> getTempCache(int size) {
        return new LRUCache<String, Bitmap>(size) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                if (value == null) {
                    System.err.println("Sizeof value is null");
                    return 0;
                } else {
                    // Pixel bytes: a 100×100 ARGB_8888 bitmap has 400 row bytes, so it counts as
                    // 40000.
                    return value.getRowBytes() * value.getHeight();
                }
            }

            @Override
            protected Bitmap create(String key) {
                if (persCache != null) {
                    // Reads the disk file named by the MD5 of the key bytes, which are encoded in
                    // the platform default charset.
                    File f = persCache.getFile(CryptoUtils.md5(key.getBytes()));
                    if (f.exists()) {
                        return BitmapFactory.decodeFile(f.getPath());
                    } else {
                        return null;
                    }
                } else {
                    return super.create(key);
                }
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // DON'T RECYCLE OLD VALUE, IMAGEVIEWS DON'T WANT THAT
            }
        };
    }

}
