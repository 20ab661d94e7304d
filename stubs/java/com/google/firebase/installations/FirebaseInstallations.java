// Stand-in for com.google.firebase.installations.FirebaseInstallations. The served SDK cannot run here: getInstance()
// needs an initialised FirebaseApp (the app has no Firebase project options) and getToken() asks the maker's
// installations server. This one names the installation itself: a random token per process, new on a forced refresh.
package com.google.firebase.installations;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {
    private static FirebaseInstallations instance;

    private InstallationTokenResult token;

    private FirebaseInstallations() {
    }

    @NonNull
    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    @NonNull
    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        if (token == null || forceRefresh) {
            token = new InstallationTokenResult(UUID.randomUUID().toString());
        }
        return Tasks.forResult(token);
    }
}
