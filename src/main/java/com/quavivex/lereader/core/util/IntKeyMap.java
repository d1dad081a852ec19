/*
 * Wrapper over SparseArray: get gives null for missing keys and put replaces any existing value.
 */
package com.quavivex.lereader.core.util;

import android.util.SparseArray;

/**
 * 以int为键的映射，取不到时返回null。
 */
public class IntKeyMap<V> {
    private final SparseArray<V> map = new SparseArray<V>();

    public V get(int key) {
        return map.get(key);
    }

    public void put(int key, V value) {
        map.put(key, value);
    }

    public void clear() {
        map.clear();
    }
}
