// Stand-in for com.google.android.gms.fitness.ConfigClient (play-services-fitness is not served here).
package com.google.android.gms.fitness;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConfigClient {
    ConfigClient() {
    }

    /** Nothing on this device holds Fit data for the app, so there is nothing to disconnect. */
    @NonNull
    public Task<Void> disableFit() {
        return Tasks.forResult(null);
    }
}
