// Stand-in for com.google.firebase.perf.metrics.Trace (firebase-perf is not served here): times nothing.
package com.google.firebase.perf.metrics;

public class Trace {
    public Trace() {
    }

    public void stop() {
    }
}
