/*
 * Sends the app's analytics events through a TrackingManager and builds a JSON block of user and
 * install identifiers for other callers. The Mixpanel, Firebase and Leanplum trackers are looked
 * up again on every access, so a tracker the manager lacks turns calls for it into no-ops. Most
 * events go to every TrackerType, while a few go to one named tracker. App version and a
 * first-open flag are kept in PersistentDataUtil between runs, so updateUserConsent reports
 * version changes and a successful authentication can report the first app open once.
 */
package de.alvenor.videoapp.global.tracking

import android.app.Activity
import android.content.Context

import com.adjust.sdk.Adjust
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.PersistentDataUtil
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.tracking.TrackingKey.Event.CTA_NAME
import de.alvenor.videoapp.global.tracking.TrackingKey.Event.NAME_APP_LOADED
import de.alvenor.videoapp.global.tracking.TrackingKey.Event.NAME_APP_UPDATE
import de.alvenor.videoapp.global.tracking.TrackingKey.Event.NAME_CTA_CLICKED
import de.alvenor.videoapp.global.tracking.TrackingKey.Event.NAME_CTA_LINK
import de.alvenor.videoapp.global.tracking.TrackingKey.Event.NAME_CTA_PLACE
import de.alvenor.videoapp.global.tracking.TrackingKey.Event.NAME_FIRST_OPEN_APP
import de.alvenor.videoapp.global.tracking.TrackingKey.Event.NAME_SAVE_TO_GOOGLE_FIT
import de.alvenor.videoapp.global.tracking.TrackingKey.Event.NAME_VIEW_PLACE
import de.alvenor.videoapp.global.tracking.TrackingKey.Event.SCREEN_VIEW_NAME
import de.alvenor.videoapp.global.tracking.TrackingKey.TrackerType
import de.alvenor.videoapp.global.tracking.TrackingKey.TrackerType.FIREBASE
import de.alvenor.videoapp.global.tracking.TrackingKey.TrackerType.LEANPLUM
import de.alvenor.videoapp.global.tracking.TrackingKey.TrackerType.MIXPANEL
import de.alvenor.videoapp.global.tracking.tracker.FirebaseTracker
import de.alvenor.videoapp.global.tracking.tracker.LeanplumTracker
import de.alvenor.videoapp.global.tracking.tracker.MixpanelTracker
import de.alvenor.videoapp.global.tracking.tracker.TrackerData

import org.json.JSONObject

class TrackingHelper(
        private val context: Context,
        private val mPersistentDataModel: PersistentDataUtil,
        private val trackingManager: TrackingManager,
        private val data: TrackerData
) {

    companion object {
        /**
         * Shared by every TrackingHelper instance; while it is null, getTrackingParameters leaves
         * out gps_adid.
         */
        var googleAdId: String? = null
    }

    private val mixpanelTracker: MixpanelTracker?
        get() {
            // The safe cast returns null when the manager has no tracker of this type or it is
            // another class, so the ?. calls below then do nothing.
            return trackingManager.getTracker(MIXPANEL) as? MixpanelTracker
        }

    private val firebaseTracker: FirebaseTracker?
        get() {
            return trackingManager.getTracker(FIREBASE) as? FirebaseTracker
        }

    private val leanplumTracker: LeanplumTracker?
        get() {
            return trackingManager.getTracker(LEANPLUM) as? LeanplumTracker
        }

    /** The same parameters as getTrackingParameters, in the property form some callers use */
    val trackingParameters: JSONObject
        @JvmName("trackingParameters") get() = getTrackingParameters()

    /**
     * Builds a new object on every call and adds each key only when its source is non-null. For
     * example, with only an Adjust id known the result is just {"adjust_adid": ...}.
     */
    fun getTrackingParameters(): JSONObject {
        val jsonObject = JSONObject()
        mixpanelTracker?.distinctID?.let {
            jsonObject.put("mixpanel_distinct_id", it)
        }
        googleAdId?.let {
            jsonObject.put("gps_adid", it)
        }
        data.getHardwareId(context)?.let {
            jsonObject.put("android_id", it)
        }
        Adjust.getAdid()?.let {
            jsonObject.put("adjust_adid", it)
        }
        Adjust.getAttribution()?.let { adjustAttribution ->
            val campaignDataJson = JSONObject()
            // JSONObject.put with a null value leaves the key out, so attribution fields Adjust
            // has not filled are absent from the nested object.
            campaignDataJson.put("network", adjustAttribution.network)
            campaignDataJson.put("campaign", adjustAttribution.campaign)
            campaignDataJson.put("adgroup", adjustAttribution.adgroup)
            campaignDataJson.put("creative", adjustAttribution.creative)
            jsonObject.put("adjust_campaign_data", campaignDataJson)
        }
        return jsonObject
    }

    fun updateUserConsent(gdprConsent: Map<Constants.GdprType, Boolean>) {
        trackingManager.updateUserConsent(gdprConsent)
        // The version check runs after the consent change is passed on, so the update event goes
        // out under the new consent.
        logAppUpdate()
    }

    fun clearUserConsent() {
        trackingManager.clearUserConsent()
    }

    fun trackAuthenticationSucceeds(authType: Constants.AuthType?) {
        trackingManager.applyToTrackers { tracker ->
            tracker.trackAuthentication(authType, true)
            // This runs inside the per-tracker lambda, but logFirstAppOpen clears its flag, so the
            // first-open event is sent at most once.
            if (tracker is MixpanelTracker) {
                logFirstAppOpen()
            }
        }
    }

    fun trackAuthenticationFails(authType: Constants.AuthType) {
        trackingManager.applyToTrackers { it.trackAuthentication(authType, false) }
    }

    fun logout() {
        trackingManager.applyToTrackers { it.logout() }
        clearUserConsent()
    }

    private fun logAppUpdate() {
        // The previous version name falls back to "-" when none is stored, and it is used only in
        // the event text.
        val oldAppVersionName = mPersistentDataModel.loadStringForKeyAndDefault("ye_app_version_name", "-")
        val oldAppVersionCode = mPersistentDataModel.loadIntForKey("ye_app_version_code")
        try {
            // getPackageInfo can throw for the app's own package name; the catch below then skips
            // both the event and the store.
            val appVersionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            val appVersionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            // Only the version codes are compared. Stored "2.3.0" and 41 against installed 42
            // sends old_version "2.3.0#41".
            if (oldAppVersionCode != appVersionCode) {
                trackingManager.trackEvent(NAME_APP_UPDATE,
                        hashMapOf("old_version" to "$oldAppVersionName#$oldAppVersionCode"),
                        TrackerType.values().toList()
                )
            }
            // The current version is stored whether or not an event was sent, so the next call
            // compares against it and each change is reported once.
            mPersistentDataModel.storeStringWithKey(appVersionName, "ye_app_version_name")
            mPersistentDataModel.storeIntWithKey(appVersionCode, "ye_app_version_code")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun logFirstAppOpen() {
        // Sends nothing unless the flag was stored as true, because the default is false; clearing
        // it afterwards stops repeats.
        if (mPersistentDataModel.loadBoolForKeyAndDefaultValue("ye_should_log_first_app_open", false)) {
            trackingManager.trackEvent(NAME_FIRST_OPEN_APP, null, TrackerType.values().toList())
            mPersistentDataModel.storeBoolWithKey(false, "ye_should_log_first_app_open")
        }
    }

    fun logMeasure(props: HashMap<String, Any>) {
        trackingManager.trackEvent(NAME_APP_LOADED, props, TrackerType.values().toList())
    }

    fun trackGoogleFit(videoVO: FirestoreVideoVO, workoutDuration: Int, videoVersionID: String) {
        val params = HashMap<String, Any>()
        params["video_id"] = videoVO.videoId
        params["workout_duration_in_secs"] = workoutDuration
        // Sent as the string "true" or "false", not as a boolean.
        params["is_downloaded_file"] = videoVO.hasDownloadedVersion().toString()
        params["stream"] = if (data.hasValidAbo) "premium" else "public"
        params["video_version_id"] = videoVersionID

        trackingManager.trackEvent(NAME_SAVE_TO_GOOGLE_FIT, params, TrackerType.values().toList())
    }

    fun trackCTAClick(extraProperties: Map<String, Any>?, ctaName: String, ctaPlace: String, ctaLink: String) {
        // The caller's map is copied, not changed; the fixed keys "name", "place" and "link" are
        // written last and replace extra entries with the same keys.
        val properties = extraProperties?.toMutableMap() ?: mutableMapOf()
        properties[CTA_NAME] = ctaName
        properties[NAME_CTA_PLACE] = ctaPlace
        properties[NAME_CTA_LINK] = ctaLink
        trackingManager.trackEvent(NAME_CTA_CLICKED, properties, TrackerType.values().toList())
    }

    fun trackScreen(extraProperties: Map<String, Any>?, viewEventName: String, screenName: String, eventPlace: String) {
        val properties = extraProperties?.toMutableMap() ?: mutableMapOf()
        // These keys are "name" and "place", so they replace extra entries with those keys.
        properties[SCREEN_VIEW_NAME] = screenName
        properties[NAME_VIEW_PLACE] = eventPlace
        trackingManager.trackEvent(viewEventName, properties, TrackerType.values().toList())
    }

    fun trackMixpanelEvent(name: String, properties: Map<String, Any>?) {
        trackingManager.trackEvent(name, properties, MIXPANEL)
    }

    fun trackLeanplumEvent(name: String, properties: Map<String, Any>?) {
        trackingManager.trackEvent(name, properties, LEANPLUM)
    }

    fun trackFirebaseScreen(activity: Activity?, pageView: String?, className: String?) {
        firebaseTracker?.logScreen(activity, pageView, className)
    }

    fun trackFacebookEvent(name: String) {
        // Sends the name without properties to each tracker that forEachTracker visits.
        trackingManager.forEachTracker { tracker ->
            tracker.trackEvent(name, null)
        }
    }

    fun showNotificationIfAvailable(activity: Activity) {
        mixpanelTracker?.showNotificationIfAvailable(activity)
    }

    fun flushMixpanel() {
        mixpanelTracker?.flush()
    }

    fun trackLeanPlumState(state: String) {
        leanplumTracker?.logState(state)
    }

    private fun setLeanPlumUserId(userId: String) {
        leanplumTracker?.setUserId(userId)
    }

    /**
     * Reads an optional user.id and passes it to Leanplum as the user id, then sends each
     * leanplum.events entry to Leanplum only. A null response or missing parts lead to nothing
     * being sent.
     */
    fun processLeanPlumEvents(jsonResponse: JSONObject?) {
        val user = jsonResponse?.optJSONObject("user")
        user?.optString("id")?.let {
            setLeanPlumUserId(it)
        }
        val leanplumResponse = jsonResponse?.optJSONObject("leanplum")
        val leanplumEvents = leanplumResponse?.optJSONArray("events")
        leanplumEvents?.let { events ->
            for (i in 0 until events.length()) {
                // optJSONObject returns null for entries that are not objects, so those are
                // skipped.
                events.optJSONObject(i)?.let { event ->
                    val logEventName = event.optString("event")
                    val properties = event.optJSONObject("properties")
                    if (logEventName != null && properties != null) {
                        // Gson turns JSON numbers in the properties into Double values in this
                        // map.
                        val map = Gson().fromJson<HashMap<String, Any>>(properties.toString(), object : TypeToken<HashMap<String, Any?>>() {}.type)
                        map?.let {
                            trackLeanplumEvent(logEventName, it)
                        }
                    }
                }
            }
        }
    }
}
