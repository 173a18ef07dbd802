/*
 * A keyed map of Recycling values. It raises each value's cache count when the value is stored and
 * lowers it when the value is replaced, removed or cleared.
 */
package com.talrato.bitblast;

import com.talrato.app.base.ConsoleLog;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

public class RecyclingPool {
    private final Map<String, Recycling> entries = Maps.newHashMap();

    RecyclingPool() {
    }

    public Recycling put(String key, Recycling value) {
        // The new value is marked before the old one is released. This matters when the same
        // object is put again under its key: the count goes 1 to 2 to 1 instead of touching 0 and
        // triggering a recycle check.
        value.setCached(true);

        Recycling oldValue = entries.put(key, value);
        if (oldValue != null) oldValue.setCached(false);

        return oldValue;
    }

    public Recycling remove(String key) {
        Recycling removedValue = entries.remove(key);

        if (removedValue != null) removedValue.setCached(false);

        return removedValue;
    }

    public int size() {
        return entries.size();
    }

    public void clear() {
        ConsoleLog.d("RecyclingPool", " clear(" + entries.size() + ")");
        
        for (Recycling value : entries.values()) {
            ConsoleLog.d("RecyclingPool", " -" + value);
            
            value.setCached(false);
        }

        for (Recycling value : entries.values()) {
            ConsoleLog.d("RecyclingPool", " -" + value);
        }
        
        entries.clear();
    }

    public Collection<Recycling> values() {
        return entries.values();
    }
}
