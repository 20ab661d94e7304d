// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config is not served here): there is
// no server, so the values are the in-app defaults unless a test has it serve some (setTestValue).
package com.google.firebase.remoteconfig;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> defaults = new HashMap<>();

    /** Values a test has the console serve (a key mapped to null serves nothing); they win over the defaults. */
    private static final Map<String, Object> SERVED = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    @NonNull
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    @NonNull
    public Task<Void> setConfigSettingsAsync(@NonNull FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    @NonNull
    public synchronized Task<Void> setDefaultsAsync(@NonNull Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
        return Tasks.forResult(null);
    }

    /** Succeeds; false because no fetched values were activated. */
    @NonNull
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /** The served value or else the default for the key ("true" or true), false without one. */
    public synchronized boolean getBoolean(@NonNull String key) {
        synchronized (SERVED) {
            if (SERVED.get(key) != null) {
                return Boolean.parseBoolean(String.valueOf(SERVED.get(key)));
            }
        }
        return Boolean.parseBoolean(String.valueOf(defaults.get(key)));
    }

    /** Has the console serve the value for the key (null: serve none); for tests only. */
    public static void setTestValue(@NonNull String key, Object value) {
        synchronized (SERVED) {
            SERVED.put(key, value);
        }
    }
}
