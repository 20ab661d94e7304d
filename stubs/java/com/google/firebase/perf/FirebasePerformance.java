// Stand-in for com.google.firebase.perf.FirebasePerformance (firebase-perf is not served here): traces time nothing
// and report nowhere.
package com.google.firebase.perf;

import androidx.annotation.NonNull;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private FirebasePerformance() {
    }

    @NonNull
    public static Trace startTrace(@NonNull String traceName) {
        return new Trace();
    }
}
