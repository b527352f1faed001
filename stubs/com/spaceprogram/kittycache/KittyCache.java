// Stands in for KittyCache (com.spaceprogram.kittycache), a small in-memory cache; written from its callers.
package com.spaceprogram.kittycache;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most maxSize entries, each of which expires after its own time to live (counted on
 * the device's elapsed-time clock). When the cache is full, the entry used least recently makes
 * room for a new one.
 */
public class KittyCache<K, V> {

    private final int maxSize;
    private final LinkedHashMap<K, Entry<V>> entries;

    public KittyCache(int maxSize) {
        this.maxSize = maxSize;
        // access order: get() moves an entry to the end, so the eldest entry is the least used
        this.entries = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
                return size() > KittyCache.this.maxSize;
            }
        };
    }

    /**
     * Returns the value stored under key, or null when there is none or it has expired.
     */
    public synchronized V get(K key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt <= SystemClock.elapsedRealtime()) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    /**
     * Stores value under key for secondsToLive seconds, replacing what was stored there.
     */
    public synchronized void put(K key, V value, int secondsToLive) {
        entries.put(key, new Entry<V>(value, SystemClock.elapsedRealtime() + secondsToLive * 1000L));
    }

    private static class Entry<V> {
        private final V value;
        private final long expiresAt;

        Entry(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
