/*
 * Wraps the shared FirebaseCrashlytics instance, so the game's log lines and string or integer
 * keys reach crash reports. Each call forwards at once, with no buffering here.
 */
package jp.obtarel.programming;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/** Passes the game's crash-log lines and keys to the crash-report service. */
public class Analytics {
    private final FirebaseCrashlytics mCrashlytics;

    public Analytics(GameActivity activity) {
        mCrashlytics = FirebaseCrashlytics.getInstance();
    }

    public void crashlyticsLog(String message) {
        mCrashlytics.log(message);
    }

    public void crashlyticsSetString(String key, String value) {
        mCrashlytics.setCustomKey(key, value);
    }

    public void crashlyticsSetInt(String key, int value) {
        // The int overload keeps the key typed as a number in the report.
        mCrashlytics.setCustomKey(key, value);
    }
}
