/*
 * Stores and reads string and int values in the app's default SharedPreferences, one editor per
 * put, so each write stands alone.
 */
package tools.photo.video.apps.slowmotionvideomaker.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Small wrapper over the app's default SharedPreferences.
 */
public class Preferenc {

    private final SharedPreferences preferences;

    public Preferenc(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the value.
        preferences.edit().putString(key, value).apply();
    }

    /** The stored value, or null when none. */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }
}
