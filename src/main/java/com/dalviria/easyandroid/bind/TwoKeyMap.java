/*
 * Stores values under a pair of keys, as an outer ConcurrentHashMap from the first key to inner
 * ConcurrentHashMap buckets keyed by the second. Every lookup goes through the outer map and then
 * the bucket. Buckets are created on first put and are not dropped when they empty, only by
 * removeKey or clear. EventBinder uses it to cache one listener proxy per view reference and
 * listener type.
 */
package com.dalviria.easyandroid.bind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 带两个key的map
 * @param <K1> key1
 * @param <K2> key2
 * @param <V>  value
 */
public class TwoKeyMap<K1, K2, V> {
    private ConcurrentHashMap<K1, ConcurrentHashMap<K2, V>> buckets;

    public TwoKeyMap() {
        buckets = new ConcurrentHashMap<K1, ConcurrentHashMap<K2, V>>();
    }


    /**
     * Null keys or values are dropped without error, since ConcurrentHashMap itself rejects nulls.
     */
    public void put(K1 k1, K2 k2, V value) {
        if (k1 == null || k2 == null || value == null) {
            return;
        }

        if (buckets.containsKey(k1)) {
            ConcurrentHashMap<K2, V> bucket = buckets.get(k1);
            // The bucket can vanish between containsKey and get if another thread calls removeKey;
            // a new bucket is then installed.
            if (bucket != null) {
                bucket.put(k2, value);
            } else {
                ConcurrentHashMap<K2, V> b = new ConcurrentHashMap<K2, V>();
                b.put(k2, value);
                buckets.put(k1, b);
            }
        } else {
            ConcurrentHashMap<K2, V> b = new ConcurrentHashMap<K2, V>();
            b.put(k2, value);
            // putIfAbsent covers two threads creating the first bucket for k1 at once: the loser
            // writes into the winner's bucket instead of overwriting it.
            ConcurrentHashMap<K2, V> other = buckets.putIfAbsent(k1, b);
            if (other != null) {
                other.put(k2, value);
            }
        }
    }

    /**
     * Returns the live inner map, so writes through it change this map; null when k1 has no
     * bucket.
     */
    public ConcurrentHashMap<K2, V> getBucket(K1 k1) {
        return buckets.get(k1);
    }

    public Set<K1> keys() {
        return buckets.keySet();
    }

    /**
     * Sums bucket sizes one at a time, so under concurrent writes the total is not a single
     * snapshot.
     */
    public int count() {
        if (buckets.size() == 0) {
            return 0;
        }
        int count = 0;
        Collection<ConcurrentHashMap<K2, V>> m = buckets.values();
        for (ConcurrentHashMap<K2, V> b : m) {
            count += b.size();
        }
        return count;

    }

    public V get(K1 k1, K2 k2) {
        ConcurrentHashMap<K2, V> bucket = buckets.get(k1);
        return bucket == null ? null : bucket.get(k2);
    }

    /**
     * Live view of the bucket's values, or null when k1 has no bucket.
     */
    public Collection<V> valuesOf(K1 k1) {
        ConcurrentHashMap<K2, V> bucket = buckets.get(k1);
        return bucket == null ? null : bucket.values();
    }

    /**
     * Copies into a new list, so unlike valuesOf the result does not follow later changes.
     */
    public Collection<V> allValues() {

        Set<K1> keySet = buckets.keySet();
        if (keySet != null) {
            Collection<V> set = new ArrayList<V>();
            for (K1 k : keySet) {
                Collection<V> v = buckets.get(k).values();
                if (v != null) {
                    set.addAll(v);
                }
            }
            return set;
        } else {
            return null;
        }
    }

    public void remove(K1 k1, K2 k2) {
        ConcurrentHashMap<K2, V> bucket = buckets.get(k1);
        if (bucket != null) {
            // Removing the last K2 leaves an empty bucket, so containsKey still reports K1.
            bucket.remove(k2);
        }
    }

    public void removeKey(K1 k1) {
        buckets.remove(k1);
    }

    public boolean containsEntry(K1 k1, K2 k2) {
        if (buckets.containsKey(k1)) {
            return buckets.get(k1).containsKey(k2);
        }
        return false;
    }

    public boolean containsKey(K1 k1) {
        return buckets.containsKey(k1);
    }

    /**
     * Buckets are emptied before being dropped, so a map returned earlier by getBucket is cleared
     * too.
     */
    public void clear() {
        if (buckets.size() > 0) {
            Collection<ConcurrentHashMap<K2, V>> m = buckets.values();
            for (ConcurrentHashMap<K2, V> b : m) {
                b.clear();
            }
            buckets.clear();
        }

    }

}
