/*
 * Drives Leanplum: with consent it sets up and starts the SDK, installs a push customizer, sets
 * the user id if known and sends "App Open", while without consent setup does nothing.
 * isAppOpenTracked and lastState belong to each instance, so the open event and state
 * deduplication cover only one tracker object. Event parameters are narrowed to plain value types
 * before Leanplum.track, and logout clears user content and blanks the user id.
 */
package de.alvenor.videoapp.global.tracking.tracker

import android.app.Notification
import android.content.Context
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat

import com.leanplum.Leanplum
import com.leanplum.LeanplumPushNotificationCustomizer
import com.leanplum.LeanplumPushService
import com.leanplum.annotations.Parser

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.Constants.AuthType
import de.alvenor.videoapp.global.helper.Constants.LeanplumCredentials
import de.alvenor.videoapp.global.rating.AppRating
import de.alvenor.videoapp.global.tracking.Tracker
import de.alvenor.videoapp.global.tracking.TrackingKey.TrackerType

class LeanplumTracker(
    private val context: Context,
    private val data: TrackerData
) : Tracker {
    private var isAppOpenTracked = false
    private var lastState: String? = null

    override fun setup(consent: Boolean) {
        if (consent) {
            initializeLeanPlum()
            setupPushNotificationCustomizer()

            // A null user id leaves Leanplum without one here; trackAuthentication sets it on a
            // later success.
            data.userId?.run {
                setUserId(this)
            }

            trackAppOpenEvent()
        }
    }

    private fun initializeLeanPlum() {
        // Initialize LeanPlum
        Leanplum.setApplicationContext(context)
        Parser.parseVariables(context)
        LeanplumCredentials.build().apply()

        // Register app rating actions.
        AppRating.register()
        // start runs last, after the context, parsed variables, credentials and app rating actions
        // are in place.
        Leanplum.start(context)
    }

    private fun setupPushNotificationCustomizer() {
        // Set the notification customizer that customizes your notifications.
        LeanplumPushService.setCustomizer(object : LeanplumPushNotificationCustomizer {
            override fun customize(
                builder: NotificationCompat.Builder,
                notificationPayload: Bundle
            ) {
                // Only the NotificationCompat path gets the app's small icon; the
                // Notification.Builder overload leaves the builder unchanged.
                builder.setSmallIcon(R.drawable.ic_notification_icon)
            }

            override fun customize(
                builder: Notification.Builder,
                notificationPayload: Bundle,
                notificationStyle: Notification.Style?
            ) {
            }
        })
    }

    private fun trackAppOpenEvent() {
        // The flag is set after tracking, so repeated setup(true) calls on the same instance send
        // "App Open" once.
        if (!isAppOpenTracked) {
            trackEvent("App Open", null)
            isAppOpenTracked = true
        }
    }

    override val type: TrackerType
        get() = TrackerType.LEANPLUM

    fun setUserId(userId: String) {
        Leanplum.setUserId(userId)
    }

    private fun isValidParam(value: Any?): Boolean {
        return (value is String || value is Number || value is Boolean)
    }

    /**
     * We need to check every value here in params for their data type. Only
     * String, Number and Boolean values are passed on.
     */
    override fun trackEvent(
        name: String,
        params: Map<String, Any>?,
        trackerTypes: List<TrackerType>?
    ) {
        if (trackerTypes == null || trackerTypes.contains(type)) {
            // Filtering keeps String, Number and Boolean values, e.g. {"title" to "x", "ids" to
            // listOf(1)} becomes {"title" to "x"}; a map whose values all fail still reaches track
            // as an empty map, and only a null map takes the parameterless call. The log shows the
            // unfiltered params.
            val validatedParams = params?.filterValues { isValidParam(it) }

            validatedParams?.run {
                Leanplum.track(name, this)
                Log.d(
                    "YeTracking",
                    "LeanPlumTracker:: name: $name, params: $params"
                )

            } ?: run {
                Leanplum.track(name)
                Log.d(
                    "YeTracking",
                    "LeanPlumTracker:: name: $name, params: null"
                )
            }
        }
    }

    override fun trackAuthentication(authType: AuthType?, success: Boolean) {

        if (success) {
            Leanplum.setUserId(data.userId)
        }
    }

    /**
     * Sets the current app [state] in Leanplum, unless it equals the last one.
     */
    fun logState(state: String) {
        // The first call always advances because lastState starts null; later calls with the same
        // string, e.g. "Player" twice in a row, return before advanceTo.
        lastState?.run {
            if (this == state) {
                return
            }
        }

        Leanplum.advanceTo(state)
        lastState = state
    }

    override fun logout() {
        Leanplum.clearUserContent()
        setUserId("")
        setup(false)
    }
}
