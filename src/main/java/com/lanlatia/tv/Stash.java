package com.lanlatia.tv;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Static key/value store over one SharedPreferences file, usable from any thread once
 * {@link #init(Context)} has run. Strings, ints, longs and booleans keep their type; a String is
 * stored as its raw text, so a JSON text put here can be read back with {@link #getArrayList}.
 * Any other object is stored as its Gson JSON text.
 */
public class Stash {
    private static final String PREFS_NAME = "Stash";
    private static final Gson gson = new Gson();
    private static volatile SharedPreferences prefs;

    public static synchronized void init(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    private static SharedPreferences prefs() {
        SharedPreferences p = prefs;
        if (p == null) {
            throw new IllegalStateException("Stash.init(Context) has not been called");
        }
        return p;
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, gson.toJson(value));
        }
        editor.apply();
    }

    /** Reads the stored value whatever type it was put with; null when absent. */
    private static Object raw(String key) {
        return prefs().getAll().get(key);
    }

    public static String getString(String key, String defaultValue) {
        Object v = raw(key);
        return v == null ? defaultValue : String.valueOf(v);
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static int getInt(String key, int defaultValue) {
        Object v = raw(key);
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            try { return Integer.parseInt((String) v); } catch (NumberFormatException ignored) { }
        }
        return defaultValue;
    }

    public static long getLong(String key, long defaultValue) {
        Object v = raw(key);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            try { return Long.parseLong((String) v); } catch (NumberFormatException ignored) { }
        }
        return defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        Object v = raw(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String) return Boolean.parseBoolean((String) v);
        return defaultValue;
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /** Parses the JSON array text stored under key; an empty list when absent or unreadable. */
    public static <T> ArrayList<T> getArrayList(String key, Class<T> type) {
        String json = getString(key, null);
        if (json == null || json.isEmpty()) return new ArrayList<>();
        try {
            Type listType = TypeToken.getParameterized(ArrayList.class, type).getType();
            ArrayList<T> list = gson.fromJson(json, listType);
            return list != null ? list : new ArrayList<>();
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }

    public static void clear(String key) {
        prefs().edit().remove(key).apply();
    }
}
