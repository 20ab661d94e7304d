/*
 * Forwards consent, events, login or sign-up results and screen views to Firebase Analytics
 * through one FirebaseAnalytics instance obtained at construction. setup and logout both end in
 * setAnalyticsCollectionEnabled, with logout always passing false, so collection stays off until
 * setup is called again with consent.
 */
package de.alvenor.videoapp.global.tracking.tracker

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics

import de.alvenor.videoapp.global.helper.Constants.AuthType
import de.alvenor.videoapp.global.tracking.Tracker
import de.alvenor.videoapp.global.tracking.TrackingKey.TrackerType

import java.io.Serializable
import java.util.HashMap

class FirebaseTracker(context: Context) : Tracker {

    override fun setup(consent: Boolean) {
        configureAnalyticsCollection(consent)
    }

    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    private fun configureAnalyticsCollection(isConsentGiven: Boolean) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(isConsentGiven)
    }

    override val type: TrackerType
        get() = TrackerType.FIREBASE

    override fun trackEvent(
        name: String,
        properties: Map<String, Any>?,
        trackerTypes: List<TrackerType>?
    ) {
        // A null filter list means every tracker handles the event; otherwise only lists
        // containing FIREBASE do.
        if (trackerTypes == null || trackerTypes.contains(type)){
            val bundle = Bundle()
            properties?.run {
                keys.forEach {
                    // Only Serializable values go into the Bundle and others are dropped silently;
                    // a null map still logs the event, with an empty Bundle, and the Logcat line
                    // shows the unfiltered properties.
                    if (this[it] is Serializable) {
                        bundle.putSerializable(it, this[it] as Serializable)
                    }
                }
            }
            firebaseAnalytics.logEvent(name, bundle)
            Log.d("YeTracking", "FirebaseTracker:: name: $name, params: $properties")
        }
    }

    override fun trackAuthentication(authType: AuthType?, success: Boolean) {
        val params = HashMap<String, String>()
        // Nothing is tracked when authType is null; otherwise isLogin picks the standard LOGIN or
        // SIGN_UP event, with success sent as the string "true" or "false".
        if (authType != null){
            params["content_type"] = authType.type()
            params["success"] = success.toString()
            if (authType.isLogin) {
                trackEvent(FirebaseAnalytics.Event.LOGIN, params)
            } else {
                trackEvent(FirebaseAnalytics.Event.SIGN_UP, params)
            }
        }
    }

    private fun disableAnalyticsCollection() {
        configureAnalyticsCollection(false)
    }

    fun logScreen(activity: Activity?, pageView: String?, className: String?) {
        // A null activity skips the screen report.
        activity?.run {
            firebaseAnalytics.setCurrentScreen(this, pageView, className)
        }
    }

    override fun logout() {
        disableAnalyticsCollection()
    }
}
