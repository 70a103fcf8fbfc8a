/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), the crash-report
 * service that Analytics feeds. It is not rebuilt: this keeps the log lines and custom keys that a
 * crash report would carry, in order, and logs each one.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    /** The lines and keys a crash report would carry. */
    public final List<String> lines = new ArrayList<>();
    public final Map<String, Object> keys = new LinkedHashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public synchronized void log(String message) {
        lines.add(message);
        Log.i(TAG, message);
    }

    public synchronized void setCustomKey(String key, String value) {
        // Every key and value is kept whole with no cap, whereas Crashlytics keeps at most 64
        // custom keys and truncates keys and values longer than 1,024 characters.
        keys.put(key, value);
        Log.i(TAG, key + "=" + value);
    }

    public synchronized void setCustomKey(String key, int value) {
        keys.put(key, value);
        Log.i(TAG, key + "=" + value);
    }
}
