package com.garlaro.cnl.android.cache.temporary.algorithms;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe cache of bounded total size that evicts the least recently used entries. Sizes are
 * measured by sizeOf (1 per entry unless overridden); a miss in get asks create for a value.
 */
public class LRUCache<K, V> {

    private final LinkedHashMap<K, V> mMap = new LinkedHashMap<>(16, 0.75f, true);
    private int mMaxSize;
    private int mSize;

    public LRUCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        mMaxSize = maxSize;
    }

    /** @return the cached value, else the non-null result of create(key) (then cached), else null */
    public synchronized V get(K key) {
        V value = mMap.get(key);
        if (value == null) {
            value = create(key);
            if (value != null) {
                put(key, value);
            }
        }
        return value;
    }

    /** @return the value previously stored under key, or null */
    public synchronized V put(K key, V value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }
        mSize += sizeOf(key, value);
        V previous = mMap.put(key, value);
        if (previous != null) {
            mSize -= sizeOf(key, previous);
            entryRemoved(false, key, previous, value);
        }
        trimToSize(mMaxSize);
        return previous;
    }

    /** @return the removed value, or null */
    public synchronized V remove(K key) {
        V previous = mMap.remove(key);
        if (previous != null) {
            mSize -= sizeOf(key, previous);
            entryRemoved(false, key, previous, null);
        }
        return previous;
    }

    public synchronized void evictAll() {
        trimToSize(-1);
    }

    /** Changes the maximum size and evicts entries until the cache fits it. */
    public synchronized void setSize(int maxSize) {
        mMaxSize = maxSize;
        trimToSize(maxSize);
    }

    private void trimToSize(int maxSize) {
        Iterator<Map.Entry<K, V>> it = mMap.entrySet().iterator();
        while (mSize > maxSize && it.hasNext()) {
            Map.Entry<K, V> eldest = it.next();
            it.remove();
            mSize -= sizeOf(eldest.getKey(), eldest.getValue());
            entryRemoved(true, eldest.getKey(), eldest.getValue(), null);
        }
    }

    /** @return the size of an entry in the units of the maximum size (1 by default) */
    protected int sizeOf(K key, V value) {
        return 1;
    }

    /** Computes a value for a missed key; null (the default) means no value. */
    protected V create(K key) {
        return null;
    }

    /**
     * Called when an entry leaves the cache: evicted for space (evicted true), or replaced by put
     * (newValue set) or removed (newValue null).
     */
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
        // Nothing to release by default.
    }
}
