/*
 * Keeps one SharedPreferences file named settings in a static field that init fills and every
 * static getter and setter reads, so any call before init throws a NullPointerException.
 */
package com.brivitor.stickerpackstg.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in SharedPreferences. Call getInstance().init(context) once before the static
 * getters and setters are used.
 */
public class Sets {

    /**
     * The instance holds no state of its own; it only exposes init.
     */
    private static final Sets mInstance = new Sets();
    private static SharedPreferences mPrefs;

    public static Sets getInstance() {
        return mInstance;
    }

    public void init(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void set(String key, boolean value) {
        // apply() writes to disk in the background, but the new value is readable through the
        // getters right away.
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public static void set(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public static void set(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public static void set(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return mPrefs.getBoolean(key, def);
    }

    /**
     * A key stored with another type makes getInt throw ClassCastException.
     */
    public static int getInteger(String key, int def) {
        return mPrefs.getInt(key, def);
    }

    public static long getLong(String key, long def) {
        return mPrefs.getLong(key, def);
    }

    public static String getString(String key, String def) {
        return mPrefs.getString(key, def);
    }

    public static boolean has(String key) {
        return mPrefs.contains(key);
    }

    public static void removeSetting(String key) {
        mPrefs.edit().remove(key).apply();
    }
}
