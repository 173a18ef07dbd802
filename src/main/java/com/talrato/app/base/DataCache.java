/*
 * Holds a process-wide map of arbitrary values behind one singleton and guards every access with
 * the map's monitor, so threads can share it.
 */
package com.talrato.app.base;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * 메모리에서만 작동
 * 키에 매치되는 데이터가 없을 경우 빈 값 반환
 */
public class DataCache {
    private static final DataCache instance = new DataCache();

    private final Map<String, Object> map = Maps.newHashMap();

    private DataCache() {

    }

    public static DataCache getInstance() {
        return instance;
    }

    public void clear() {
        synchronized (map) {
            map.clear();
        }
    }

    public boolean contains(String key) {
        synchronized (map) {
            return map.containsKey(key);
        }
    }

    public <T> T get(String key) {
        synchronized (map) {
            // Unchecked cast: a type mismatch surfaces as ClassCastException where the caller
            // assigns the result.
            return (T)map.get(key);
        }
    }

    public <T> T get(String key, T defValue) {
        synchronized (map) {
            Object value = map.get(key);
            // A key mapped to null also yields defValue, since absent and null look the same here.
            return value != null ? (T)value : defValue;
        }
    }

    public DataCache put(String key, Object value) {
        synchronized (map) {
            map.put(key, value);

            // Returns this so several puts can be chained.
            return this;
        }
    }

    public <T> T remove(String key) {
        synchronized (map) {
            return (T)map.remove(key);
        }
    }

    public void removeWithPrefix(String prefix) {
        synchronized (map) {
            // Keys are copied first so removing entries during the loop never touches the live
            // key-set iterator.
            List<String> keys = Lists.newArrayList(map.keySet());
            for (String key : keys) {
                if (key.startsWith(prefix)) map.remove(key);
            }
        }
    }

    @Override
    public String toString() {
        synchronized (map) {
            return map.toString();
        }
    }
}
