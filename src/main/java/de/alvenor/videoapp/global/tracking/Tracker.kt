/*
 * Common contract for tracking backends: consent-driven setup, logout, authentication tracking and
 * named events, optionally limited to listed tracker types.
 */
package de.alvenor.videoapp.global.tracking

import de.alvenor.videoapp.global.helper.Constants

interface Tracker {

    val type: TrackingKey.TrackerType

    fun setup(consent: Boolean)
    fun logout()

    fun trackAuthentication(authType: Constants.AuthType?, success: Boolean)
    fun trackEvent(name: String, properties: Map<String, Any>?, trackerTypes: List<TrackingKey.TrackerType>? = null)

}
