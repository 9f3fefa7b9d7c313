/*
 * Keeps one process-wide instance over the default SharedPreferences and rebuilds it when a
 * caller's application context differs from the one it holds. Reads and writes pass straight
 * through, and each write is an apply, which updates memory at once and saves to disk in the
 * background.
 */
package com.lanrelio.magnifying.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * One shared instance over the app's default SharedPreferences. A read of a key that was never
 * written returns the given default.
 */
public class PreferencesManager {

    private static PreferencesManager sInstance = null;

    private final Context mContext;
    private final SharedPreferences mPreferences;

    private PreferencesManager(Context context) {
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // A new application (as each test run's is) gets an instance of its own.
    public static synchronized PreferencesManager getInstance(Context context) {
        // Storing the application context, not the caller's activity, lets the static instance
        // outlive any activity and makes the check below compare application to application.
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new PreferencesManager(app);
        }
        return sInstance;
    }

    public float readFloat(String key, float defValue) {
        return mPreferences.getFloat(key, defValue);
    }

    public int readInteger(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void writeFloat(String key, float value) {
        mPreferences.edit().putFloat(key, value).apply();
    }

    public void writeInteger(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }
}
