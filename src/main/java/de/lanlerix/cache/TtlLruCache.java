package de.lanlerix.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds at most maxSize entries, dropping the least recently used one first. Each entry expires
 * ttlMillis after it was put.
 */
public class TtlLruCache<K, V> {

    private final long ttlMillis;
    private final Map<K, Entry<V>> map;

    public TtlLruCache(final int maxSize, long ttlMillis) {
        this.ttlMillis = ttlMillis;
        this.map = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
                return size() > maxSize;
            }
        };
    }

    /**
     * @return the value, or null when there is none or it has expired
     */
    public synchronized V get(K key) {
        Entry<V> entry = map.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() >= entry.expires) {
            map.remove(key);
            return null;
        }
        return entry.value;
    }

    public synchronized void put(K key, V value) {
        map.put(key, new Entry<V>(value, System.currentTimeMillis() + ttlMillis));
    }

    private static class Entry<V> {
        private final V value;
        private final long expires;

        Entry(V value, long expires) {
            this.value = value;
            this.expires = expires;
        }
    }
}
