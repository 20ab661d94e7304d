package de.alvenor.videoapp.global.helper

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Reports to Crashlytics and mirrors each message to the log.
 */
object CrashlyticsLogger {

    /**
     * Records a non-fatal report right away, with the user id (empty when unknown) as custom key
     * and the lines collected by log() before it.
     */
    fun reportToCrashlyticsNow(tag: String, message: String, userId: String? = null) {
        Log.e(tag, message)
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCustomKey("userId", userId ?: "")
        crashlytics.recordException(Exception("$tag: $message"))
    }

    /**
     * Adds a line to the log that goes with the next report; nothing is sent by itself.
     */
    fun log(tag: String, message: String) {
        Log.d(tag, message)
        FirebaseCrashlytics.getInstance().log("$tag: $message")
    }
}
