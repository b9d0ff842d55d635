/*
 * Keeps an in-memory copy of one SharedPreferences file so that reads are served from a map. init
 * must run first: it loads every stored entry once. Each put updates the map and writes through to
 * the preferences with apply, holding a class lock that the getters also take. A getter returns
 * its default when the key is absent.
 */
package com.baidu.otaplugin.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class PrefsCache {
    private static SharedPreferences prefs;
    private static boolean initialized = false;
    private static Map<String, Object> cache = new HashMap<>();

    private PrefsCache() { }

    public static void init(Context context) {
        // Calls after the first one do nothing, so a Context passed later is ignored.
        if (!initialized) {
            initialized = true;
            prefs = context.getSharedPreferences("saturn_sp_data", Context.MODE_PRIVATE);
            Map<String, ?> map = prefs.getAll();
            Iterator<? extends Map.Entry<String, ?>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ?> entry = iterator.next();
                cache.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public static void putString(final String key, final String value) {
        synchronized (PrefsCache.class) {
            cache.put(key, value);
            // The put methods use prefs directly and throw NullPointerException before init. apply
            // writes in the background, but the map already holds the new value, so reads see it
            // at once.
            prefs.edit().putString(key, value).apply();
        }
    }

    /**
     * An absent key gives "". A key stored with another type throws ClassCastException at the
     * cast.
     */
    public static String getString(final String key) {
        synchronized (PrefsCache.class) {
            String value = "";
            if (containsKey(key)) {
                value = (String) cache.get(key);
            }
            return value;
        }
    }

    public static void putInt(final String key, final int value) {
        synchronized (PrefsCache.class) {
            cache.put(key, value);
            prefs.edit().putInt(key, value).apply();
        }
    }

    public static int getInt(final String key, int defValue) {
        synchronized (PrefsCache.class) {
            int value = defValue;
            if (containsKey(key)) {
                // The cast needs an Integer under this key; a Long or String stored there throws
                // ClassCastException. getLong and getBoolean follow the same rule.
                value = (Integer) cache.get(key);
            }
            return value;
        }
    }

    public static void putLong(final String key, final long value) {
        synchronized (PrefsCache.class) {
            cache.put(key, value);
            prefs.edit().putLong(key, value).apply();
        }
    }

    public static long getLong(final String key, long defValue) {
        synchronized (PrefsCache.class) {
            long value = defValue;
            if (containsKey(key)) {
                value = (Long) cache.get(key);
            }
            return value;
        }
    }

    public static void putBoolean(final String key, boolean value) {
        synchronized (PrefsCache.class) {
            cache.put(key, value);
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    public static boolean getBoolean(final String key, boolean defValue) {
        synchronized (PrefsCache.class) {
            boolean value = defValue;
            if (containsKey(key)) {
                value = (Boolean) cache.get(key);
            }
            return value;
        }
    }

    /**
     * Takes no lock of its own; the getters call it while already holding the class lock.
     */
    public static boolean containsKey(String key) {
        return cache.containsKey(key);
    }
}
