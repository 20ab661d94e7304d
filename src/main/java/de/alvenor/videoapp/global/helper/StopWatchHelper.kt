/*
 * Measures elapsed time in seconds from one shared start point, with optional intermediate legs.
 * Call start first, because measureLeg and stop return without doing anything while no run is
 * active. Results collect by name in one map, and stop can pass that map to tracking. Entries are
 * kept across runs.
 */
package de.alvenor.videoapp.global.helper

import android.util.Log
import de.alvenor.videoapp.global.tracking.TrackingHelper
import java.util.Date

object StopWatchHelper {
    private var isRunning: Boolean = false
    private var startTime: Date = Date()
    private var legStartTime: Date = Date()
    private var props: HashMap<String, Any> = HashMap()

    fun start() {
        startTime = Date()
        legStartTime = startTime
        isRunning = true
    }

    fun stop(name: String, track: Boolean = false, trackingHelper: TrackingHelper) {
        if (!isRunning) {
            return
        }

        // Milliseconds divided by 1000.0 give fractional seconds; for example, 1500 ms becomes
        // 1.5.
        val diffInSec = (Date().time - startTime.time) / 1000.0
        isRunning = false

        props[name] = diffInSec
        if (track) {
            trackingHelper.logMeasure(props)
        }
        Log.d("StopWatchHelper", "StopWatchHelper.stop() -> Elapsed-Time for $name total: $diffInSec")
    }

    fun measureLeg(name: String) {
        if (!isRunning) {
            return
        }

        val currentDate = Date()
        val totalDiffInSec = (currentDate.time - startTime.time) / 1000.0
        val legDiffInSec = (currentDate.time - legStartTime.time) / 1000.0
        // Moving the leg start forward means each leg counts only the time since the previous leg
        // or since start.
        legStartTime = currentDate

        props[name] = legDiffInSec
        Log.d("StopWatchHelper", "StopWatchHelper.measureLeg() -> Elapsed-Time for leg $name: $legDiffInSec total: $totalDiffInSec")
    }

}
