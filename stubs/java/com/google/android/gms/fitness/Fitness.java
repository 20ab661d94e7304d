// Stand-in for com.google.android.gms.fitness.Fitness (play-services-fitness is not served here): a device without
// Google Fit, reached only through the app's own GoogleSignIn permission flow (real play-services-auth).
package com.google.android.gms.fitness;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Fitness {
    private Fitness() {
    }

    @NonNull
    public static ConfigClient getConfigClient(@NonNull Activity activity, @NonNull GoogleSignInAccount account) {
        return new ConfigClient();
    }

    @NonNull
    public static SessionsClient getSessionsClient(@NonNull Activity activity, @NonNull GoogleSignInAccount account) {
        return new SessionsClient(account);
    }
}
