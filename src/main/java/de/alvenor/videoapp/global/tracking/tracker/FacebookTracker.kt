/*
 * Applies the user's tracking consent to the Facebook SDK's global switches and reports events
 * only to the debug log. setup routes consent to the enable or disable path, and logout reuses the
 * disable path, so all state lives in the static FacebookSdk settings, not in this class.
 */
package de.alvenor.videoapp.global.tracking.tracker

import android.util.Log

import com.facebook.FacebookSdk

import de.alvenor.videoapp.global.helper.Constants.AuthType
import de.alvenor.videoapp.global.tracking.Tracker
import de.alvenor.videoapp.global.tracking.TrackingKey.TrackerType

class FacebookTracker : Tracker {
    override fun setup(consent: Boolean) {
        configureFacebookSdk(consent)
    }

    private fun configureFacebookSdk(isConsentGiven: Boolean) {
        if (isConsentGiven) {
            enableFacebookSdkFeatures()
        } else {
            disableFacebookSdkFeatures()
        }
    }

    /**
     * Consent turns on auto-init, automatic app event logging and advertiser ID collection, and
     * forces full SDK initialization at once; the disable path only switches the three flags back
     * off.
     */
    private fun enableFacebookSdkFeatures() {
        FacebookSdk.setAutoInitEnabled(true)
        FacebookSdk.fullyInitialize()
        FacebookSdk.setAutoLogAppEventsEnabled(true)
        FacebookSdk.setAdvertiserIDCollectionEnabled(true)
    }

    private fun disableFacebookSdkFeatures() {
        FacebookSdk.setAutoInitEnabled(false)
        FacebookSdk.setAutoLogAppEventsEnabled(false)
        FacebookSdk.setAdvertiserIDCollectionEnabled(false)
    }

    override fun logout() {
        disableFacebookSdkFeatures()
    }

    override val type: TrackerType
        get() = TrackerType.FACEBOOK

    override fun trackEvent(
        name: String,
        properties: Map<String, Any>?,
        trackerTypes: List<TrackerType>?
    ) {
        // Events are only written to Logcat here; nothing is passed to the SDK.
        if (trackerTypes == null || trackerTypes.contains(type))
            Log.d("YeTracking", "FacebookTracker:: name: $name, params: $properties")
    }

    override fun trackAuthentication(authType: AuthType?, success: Boolean) {
        // Not implemented.
    }
}
