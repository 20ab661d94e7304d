// Stand-in for com.google.firebase.installations.InstallationTokenResult (see FirebaseInstallations here): the token only.
package com.google.firebase.installations;

import androidx.annotation.NonNull;

public class InstallationTokenResult {
    private final String token;

    InstallationTokenResult(@NonNull String token) {
        this.token = token;
    }

    @NonNull
    public String getToken() {
        return token;
    }
}
