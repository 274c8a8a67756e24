package com.garlaro.cnl.android.cache;

import com.garlaro.cnl.android.cache.persistent.PersistentCache;

/**
 * A named object cache: objects are kept in memory and their raw bytes in a linked PersistentCache.
 *
 * @param <T> type of the cached objects
 */
public interface IObjectCache<T> {

    /** @return the object stored under name, or null */
    T get(String name);

    /** Stores the raw bytes of an object under name. */
    void put(String name, byte[] data);

    void remove(String name);

    /** Removes the stored entries last written more than milliseconds ago. */
    void removeOlder(long milliseconds);

    void removeAll();

    /** Sets the memory limit and the persistent limit (bytes; -2 selects the default). */
    void setMaxSize(int tempSize, long persSize);

    PersistentCache getPersistentCache();
}
