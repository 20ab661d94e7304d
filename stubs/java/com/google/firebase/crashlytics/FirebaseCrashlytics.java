// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics. The served SDK cannot start here: its
// getInstance() needs an initialised FirebaseApp (the app has no Firebase project options) and a Crashlytics build-
// id resource, and it pulls firebase-sessions, datastore and the transport runtime. Reports go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static FirebaseCrashlytics instance;

    /** Keys attached to the next recorded exception, as the real SDK attaches them to its report. */
    private final Map<String, Object> customKeys = new LinkedHashMap<>();

    private FirebaseCrashlytics() {
    }

    @NonNull
    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(@NonNull String message) {
        Log.i(TAG, message);
    }

    public synchronized void recordException(@NonNull Throwable throwable) {
        Log.w(TAG, "non-fatal, keys " + customKeys, throwable);
    }

    public synchronized void setCustomKey(@NonNull String key, @NonNull String value) {
        customKeys.put(key, value);
    }

    public synchronized void setCustomKey(@NonNull String key, boolean value) {
        customKeys.put(key, value);
    }

    public synchronized void setCustomKey(@NonNull String key, int value) {
        customKeys.put(key, value);
    }

    public synchronized void setCustomKey(@NonNull String key, long value) {
        customKeys.put(key, value);
    }
}
