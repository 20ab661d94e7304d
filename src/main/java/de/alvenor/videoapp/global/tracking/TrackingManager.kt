/*
 * Routes analytics events to four tracker instances, gated on the Communication consent kept by
 * GdprConsentManager. Without that consent, events are queued in futureEvents. Once consent
 * exists, a successful trackEvent call or a granting updateUserConsent call starts a background
 * thread that replays the queue to each event's chosen trackers and removes what it sent. Consent
 * changes are written to the consent manager and passed to every tracker through setup. The queue
 * is guarded by synchronizing on the list itself, so queuing and replay can run on different
 * threads.
 */
package de.alvenor.videoapp.global.tracking

import android.util.Log
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.tracking.tracker.FacebookTracker
import de.alvenor.videoapp.global.tracking.tracker.FirebaseTracker
import de.alvenor.videoapp.global.tracking.tracker.LeanplumTracker
import de.alvenor.videoapp.global.tracking.tracker.MixpanelTracker

class TrackingManager (
    private val gdprConsentManager: GdprConsentManager,
    private val mixpanelTracker: MixpanelTracker,
    private val leanplumTracker: LeanplumTracker,
    private val firebaseTracker: FirebaseTracker,
    private val facebookTracker: FacebookTracker,
){
    companion object {
        const val TAG : String = "YeTracking"
    }

    /**
     * Fixed order of the four trackers: applyToTrackers, forEachTracker and trackEvent visit them
     * in this order, so a tracker earlier in the list receives an event before those after it.
     */
    private val trackers: List<Tracker> = listOf(
        this.mixpanelTracker,
        this.leanplumTracker,
        this.firebaseTracker,
        this.facebookTracker)

    // Events held back until communication consent is given
    private val futureEvents : MutableList<Triple<String, Map<String, Any>?, List<TrackingKey.TrackerType>>> = mutableListOf<Triple<String, Map<String, Any>?, List<TrackingKey.TrackerType>>>()

    private fun registerFutureEvent(
        name : String,
        params : Map<String, Any>?,
        trackerType : List<TrackingKey.TrackerType>
    ) {
        // This is the same lock the replay thread holds while sending, so an add here waits until
        // any replay in progress has finished.
        synchronized(this.futureEvents) {
            this.futureEvents.add(Triple(name, params, trackerType))
        }
        Log.d(TAG,"registerFutureEvent: name: $name, params: $params, trackerType: ${trackerType.joinToString(",")}")
    }

    private fun tryToSendRegisteredEventsInBackground() {
        // Each call starts a new thread. Consent is checked again inside it because
        // clearUserConsent may have revoked it between scheduling and running.
        Thread {
            if (gdprConsentManager.hasConsent(Constants.GdprType.Communication)) {
                // Sent events are collected and removed only after the loop, because removing from
                // futureEvents while iterating it would throw ConcurrentModificationException.
                val processedEvent = mutableListOf<Triple<String, Map<String, Any>?, List<TrackingKey.TrackerType>>>()
                synchronized(this.futureEvents) {
                    for(event in futureEvents) {
                        forEachTracker(event.third) {
                            it.trackEvent(event.first, event.second)
                        }
                        processedEvent.add(event)
                    }

                    for(event in processedEvent) {
                        this.futureEvents.remove(event)
                    }
                }
            }
        }.start()
    }

    fun updateUserConsent(gdprConsent : Map<Constants.GdprType, Boolean>){
        // Only entries whose value is true are applied, and a false entry is ignored rather than
        // revoking consent. For example, a map with one true and one false entry leads to a single
        // updateConsent call.
        val grantedGdpr = mutableMapOf<Constants.GdprType, Boolean>()
        for(key in gdprConsent) {
            if(key.value){
                grantedGdpr[key.key] = key.value
            }
        }

        for(key in grantedGdpr) {
            // Each granted type calls setup(true) on every tracker. With two granted types, each
            // tracker is therefore set up twice.
            updateConsent(key.key, key.value)
        }

        if (this.gdprConsentManager.hasConsent(Constants.GdprType.Communication)) {
            tryToSendRegisteredEventsInBackground()
        }
        Log.d(TAG,"updateUserConsent():: $gdprConsent")
    }

    fun applyToTrackers(action: (tracker: Tracker) -> Unit) {
        for (tracker in this.trackers) {
            action(tracker)
        }
    }

    /**
     * A null trackerTypes selects every tracker, while an empty list selects none.
     */
    fun forEachTracker(trackerTypes: List<TrackingKey.TrackerType>? = null, action: (tracker: Tracker) -> Unit) {
        val trackers = this.trackers.filter{ tracker -> trackerTypes === null || trackerTypes.any{it == tracker.type}}

        for (tracker in trackers) {
            action(tracker)
        }
    }

    fun trackEvent(
        name: String,
        properties: Map<String, Any>?,
        trackerTypes: List<TrackingKey.TrackerType>,
    ) {

        // Blank names, whether empty or whitespace-only, are dropped without being queued.
        if (name.isBlank()) {
            return
        }

        if (!this.gdprConsentManager.hasConsent(Constants.GdprType.Communication)) {
            this.registerFutureEvent(name, properties, trackerTypes)
            return
        }
        // A tracker whose type is missing from trackerTypes gets nothing. An empty list reaches no
        // tracker but still triggers a queue replay.
        val targetTrackers = trackers.filter{ trackerTypes.contains(it.type)}
        for (tracker in  targetTrackers) {
            tracker.trackEvent(name, properties)
        }
        tryToSendRegisteredEventsInBackground()
    }
    /**
     * Follows the same flow as the list overload, turning the vararg array into a list when
     * queuing.
     */
    fun trackEvent(
        name: String,
        properties: Map<String, Any>?,
        vararg trackerTypes: TrackingKey.TrackerType,
    ) {

        if (name.isBlank()) {
            return
        }

        if (!this.gdprConsentManager.hasConsent(Constants.GdprType.Communication)) {
            this.registerFutureEvent(name, properties, trackerTypes.toList())
            return
        }
        val targetTrackers = trackers.filter{ trackerTypes.contains(it.type)}
        for (target in  targetTrackers) {
            target.trackEvent(name, properties)
        }
        tryToSendRegisteredEventsInBackground()
    }

    fun trackEvent(
        name: String,
        properties: Map<String, Any>?,
        trackerType: TrackingKey.TrackerType,
    ) {

        if (name.isBlank()) {
            return
        }

        if (!this.gdprConsentManager.hasConsent(Constants.GdprType.Communication)) {
            this.registerFutureEvent(name, properties, listOf(trackerType))
            return
        } else {
            // Enum constants are single instances, so the identity check === matches exactly as ==
            // would.
            val target = trackers.filter{ trackerType === it.type}
            for (tracker in target) {
                tracker.trackEvent(name, properties)
            }
            tryToSendRegisteredEventsInBackground()
        }
    }

    private fun updateConsent(gdprType: Constants.GdprType, consent: Boolean) {
        gdprConsentManager.setConsent(gdprType, consent)
        // setup receives only the flag, not the type, so every tracker's state follows whichever
        // type was updated last.
        this.forEachTracker { it.setup(consent) }
    }

    fun clearUserConsent() {
        // Sets every GdprType to false, so each tracker gets setup(false) once per type. Events
        // already queued stay in futureEvents.
        for(type in Constants.GdprType.values()){
            updateConsent(type, false)
        }
    }

    fun getTracker(trackerType : TrackingKey.TrackerType) : Tracker {
        // This when has no else branch and is used as an expression, so it compiles only while
        // these branches cover every TrackerType. A new type needs a branch here and a tracker in
        // the constructor.
        return when(trackerType){
            TrackingKey.TrackerType.MIXPANEL -> mixpanelTracker
            TrackingKey.TrackerType.LEANPLUM -> leanplumTracker
            TrackingKey.TrackerType.FIREBASE -> firebaseTracker
            TrackingKey.TrackerType.FACEBOOK ->  facebookTracker
        }
    }
}
