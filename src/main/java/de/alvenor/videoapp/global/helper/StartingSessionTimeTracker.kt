package de.alvenor.videoapp.global.helper

import android.util.Log
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

object StartingSessionTimeTracker {
    private var trace: Trace? = null

    /**
     * Starting again replaces the reference, and an earlier trace is then never stopped here.
     */
    fun startPerformanceTrace() {
        trace = FirebasePerformance.startTrace("Loading_Time")
        Log.i("SessionTimeTracker", "tracing time started...")
    }

    fun stopPerformanceTrace(isError: Boolean) {
        Log.i("SessionTimeTracker", "tracing time stopped...")
        // On an error, the trace is left running and still referenced, so a later call with
        // false stops it.
        if (!isError) {
            trace?.stop()
        }
    }

}
