/*
 * Sends events to Mixpanel through a lazily created MixpanelAPI, gated by opt-in and opt-out
 * flags. setup(true) creates the API once, registers super properties, identifies the user, sends
 * "App Open" and opts in, while setup(false) opts out. A successful authentication re-identifies
 * the user, registers the Firebase installation token as push id and attaches an experiment
 * listener; logout sends "Logout", flushes, resets and opts out. Until the API exists, every call
 * guarded by mixpanelAPI? does nothing.
 */
package de.alvenor.videoapp.global.tracking.tracker

import android.app.Activity
import android.content.Context
import android.util.Log

import com.google.firebase.installations.FirebaseInstallations
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.mixpanel.android.mpmetrics.OnMixpanelUpdatesReceivedListener

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.Constants.AuthType
import de.alvenor.videoapp.global.tracking.Tracker
import de.alvenor.videoapp.global.tracking.TrackingKey.TrackerType

class MixpanelTracker(
    private val context: Context,
    private val data: TrackerData
) : Tracker {

    /**
     * The "App Open" event is sent only _once_ per app process.
     */
    companion object {
        /**
         * Kept in the companion, the flag is shared by all instances, so a second tracker in the
         * same process never sends "App Open" again.
         */
        private var isAppOpenTracked: Boolean = false
    }

    private var mixpanelAPI: MixpanelAPI? = null

    /**
     * Whenever Mixpanel reports updates, the user joins any available experiment.
     */
    private val updatesListener = OnMixpanelUpdatesReceivedListener {
        mixpanelAPI?.people?.joinExperimentIfAvailable()
    }

    /**
     * The two flags make optIn and optOut idempotent: each acts only when switching from the other
     * state or from neither.
     */
    private var isTrackingOptOut = false
    private var isTrackingOptIn = false

    private val defaultProperties by lazy {
        mapOf(
            "environment" to context.getString(R.string.mixpanelEnvironment),
            "channel" to "app",
            "subchannel" to "android"
        )
    }

    val distinctID: String?
        get() {
            return mixpanelAPI?.distinctId
        }

    override fun setup(consent: Boolean) {
        if (consent) {
            initializeMixpanel()
            // On the first setup(true) initializeMixpanel already opted in before "App Open", so
            // this call returns early; it takes effect when another instance has already sent the
            // event.
            optIn()
        } else {
            optOut()
        }
    }

    private fun initializeMixpanel() {
        // The null check makes setup(true) create and configure the API only once per tracker.
        if (mixpanelAPI == null) {
            Log.d("YeTracking", "MixPanelTracker:: setup() --> init Mixpanel API")
            mixpanelAPI = MixpanelAPI.getInstance(
                context,
                context.getString(R.string.mixpanelToken),
                true
            )
            mixpanelAPI?.registerSuperPropertiesMap(defaultProperties)

            data.userId?.run {
                mixpanelAPI?.identify(this)
                // people.identify receives the distinctId read right after identify, so the
                // profile and the events use the same id.
                mixpanelAPI?.people?.identify(mixpanelAPI?.distinctId)
            }

            // TRACK "App Open" event once
            if (!isAppOpenTracked) {
                // Runs during initialization; opt in first so the event is not dropped.
                optIn()
                trackEvent("App Open", null)
                isAppOpenTracked = true
            }

        }
    }

    private fun optIn() {
        if (!isTrackingOptIn) {
            isTrackingOptIn = true
            isTrackingOptOut = false

            val id = data.userId
            mixpanelAPI?.optInTracking(id)

            mixpanelAPI?.registerSuperPropertiesMap(defaultProperties)

            Log.d("YeTracking", "MixPanelTracker:: setup() --> optIn")
        }
    }

    private fun optOut() {
        if (!isTrackingOptOut) {
            isTrackingOptOut = true
            isTrackingOptIn = false

            mixpanelAPI?.optOutTracking()
            Log.d("YeTracking", "MixPanelTracker:: setup() --> optOut")
        }
    }

    override val type: TrackerType
        get() = TrackerType.MIXPANEL

    override fun trackAuthentication(authType: AuthType?, success: Boolean) {
        if (success) {
            Log.d("YeTracking", "MixPanelTracker:: setup() --> logAuth")
            data.userId?.run {
                mixpanelAPI?.identify(this)
                mixpanelAPI?.people?.identify(mixpanelAPI?.distinctId)
                // setup registration id to be tracking push events
                FirebaseInstallations.getInstance().getToken(false).addOnSuccessListener { result ->
                    mixpanelAPI?.people?.setPushRegistrationId(result.token)
                    flush()
                }
                // setup handling of experiments
                mixpanelAPI?.people?.removeOnMixpanelUpdatesReceivedListener(updatesListener)
                mixpanelAPI?.people?.addOnMixpanelUpdatesReceivedListener(updatesListener)


                flush()
            }
        }
        // The event is tracked even on failure, e.g. a failed login sends {"success" to "false",
        // "type" to its type}; non-login types also get first_login "true", and nothing is sent
        // when authType is null.
        val eventParams = mutableMapOf(
            "success" to success.toString()
        )

        authType?.let {
            eventParams["type"] = it.type()
            if (!it.isLogin) {
                eventParams["first_login"] = "true"
            }
            trackEvent(it.event(), eventParams)
        }
    }

    override fun trackEvent(
        name: String,
        properties: Map<String, Any>?,
        trackerTypes: List<TrackerType>?
    ) {
        if (trackerTypes == null || trackerTypes.contains(type)) {
            mixpanelAPI?.trackMap(name, properties)
            Log.d("YeTracking", "MixPanelTracker:: name: $name, params: $properties")
        }
    }

    fun showNotificationIfAvailable(activity: Activity) {
        flush()
        mixpanelAPI?.people?.showNotificationIfAvailable(activity)
    }

    /**
     * Sends the current Mixpanel event list without waiting
     */
    fun flush() {
        mixpanelAPI?.flush()
    }

    override fun logout() {
        trackEvent("Logout", null)
        flush()
        mixpanelAPI?.reset()
        setup(false)
    }
}
