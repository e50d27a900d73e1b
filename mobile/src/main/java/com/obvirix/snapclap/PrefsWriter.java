/*
 * Each method saves one preference value and applies it without waiting for the disk write.
 * putBoolean and putString use the context's default shared preferences; putInt writes to the
 * preferences object it is given.
 */
package com.obvirix.snapclap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Writes single values to the shared preferences.
 */
public final class PrefsWriter {
    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * The caller chooses which preferences file this writes to, unlike the two context-based
     * writers above.
     */
    public static void putInt(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
