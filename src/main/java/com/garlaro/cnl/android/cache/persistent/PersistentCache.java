package com.garlaro.cnl.android.cache.persistent;

import android.content.Context;
import android.util.Log;

import com.garlaro.cnl.android.utils.CryptoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A named directory of files under the app's cache dir (getCacheDir()/name). An entry named n is
 * the file md5(n.getBytes()). When the files together exceed the maximum size, the least recently
 * written ones are deleted on put. Instances are named singletons kept in a static map.
 */
public class PersistentCache {

    private static final String TAG = "PersistentCache";
    /** Maximum size selected by setMaxSize(-2): 10 MB. */
    public static final long DEFAULT_MAX_SIZE = 10L * 1024 * 1024;

    private static final Map<String, PersistentCache> sCaches = new HashMap<>();

    private final File mDir;
    private long mMaxSize = DEFAULT_MAX_SIZE;

    private PersistentCache(File dir) {
        mDir = dir;
        mDir.mkdirs();
    }

    /** Creates (or returns the already created) cache of this name and registers it for getCache. */
    public static synchronized PersistentCache createCache(Context context, String name) {
        PersistentCache cache = sCaches.get(name);
        if (cache == null) {
            cache = new PersistentCache(new File(context.getCacheDir(), name));
            sCaches.put(name, cache);
        }
        return cache;
    }

    /** @return the cache created under name, or null */
    public static synchronized PersistentCache getCache(String name) {
        return sCaches.get(name);
    }

    /** @param maxSize limit in bytes; -2 selects DEFAULT_MAX_SIZE, any other negative value no limit */
    public synchronized void setMaxSize(long maxSize) {
        mMaxSize = maxSize == -2 ? DEFAULT_MAX_SIZE : maxSize;
        trim(null);
    }

    public synchronized void put(String name, byte[] data) {
        File file = getFile(CryptoUtils.md5(name.getBytes()));
        // Written aside and renamed, so readers never see a half-written file.
        File tmp = new File(mDir, file.getName() + ".tmp");
        mDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + file, e);
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(file)) {
            Log.w(TAG, "Cannot rename " + tmp + " to " + file);
            tmp.delete();
            return;
        }
        trim(file);
    }

    public synchronized void remove(String name) {
        getFile(CryptoUtils.md5(name.getBytes())).delete();
    }

    /** Deletes the files last modified more than milliseconds ago. */
    public synchronized void removeOlder(long milliseconds) {
        long limit = System.currentTimeMillis() - milliseconds;
        for (File f : listFiles()) {
            if (f.lastModified() < limit) {
                f.delete();
            }
        }
    }

    public synchronized void removeAll() {
        for (File f : listFiles()) {
            f.delete();
        }
    }

    /** @return the file of an entry whose name is already hashed; it may not exist */
    public File getFile(String md5Name) {
        return new File(mDir, md5Name);
    }

    private File[] listFiles() {
        File[] files = mDir.listFiles();
        return files != null ? files : new File[0];
    }

    /** Deletes the oldest files, except keep, until the total size fits the maximum. */
    private void trim(File keep) {
        if (mMaxSize < 0) {
            return;
        }
        File[] files = listFiles();
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > mMaxSize; i++) {
            long length = files[i].length();
            if (!files[i].equals(keep) && files[i].delete()) {
                total -= length;
            }
        }
    }
}
