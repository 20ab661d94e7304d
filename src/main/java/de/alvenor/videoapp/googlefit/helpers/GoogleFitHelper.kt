/*
 * Persists the two Google Fit preference flags through PersistentDataUtil, both false until
 * written. It also decides whether a finished workout is saved to Google Fit or celebrated.
 */
package de.alvenor.videoapp.googlefit.helpers

import de.alvenor.videoapp.global.helper.PersistentDataUtil
import de.alvenor.videoapp.googlefit.GoogleFitConstants
import de.alvenor.videoapp.settings.util.helpers.SettingsDebugHelper
import org.koin.java.KoinJavaComponent.inject

object GoogleFitHelper {

    private val mPersistentDataUtil: PersistentDataUtil by inject(PersistentDataUtil::class.java)

    fun setGoogleFitEnabled(value: Boolean) {
        mPersistentDataUtil.storeBoolWithKey(value, "ye_settings_google_fit_enabled")
    }
    fun isGoogleFitEnabled() : Boolean {
        return mPersistentDataUtil.loadBoolForKeyAndDefaultValue("ye_settings_google_fit_enabled", false)
    }

    fun setSkipGoogleFit(value: Boolean) {
        mPersistentDataUtil.storeBoolWithKey(value, "ye_settings_skip_google_fit")
    }
    fun isSkipGoogleFit() : Boolean {
        return mPersistentDataUtil.loadBoolForKeyAndDefaultValue("ye_settings_skip_google_fit", false)
    }

    fun triggerSaveToGoogleFit(workoutDuration: Long, videoDuration: Int) : Boolean {
        // Both triggers are computed before the enabled check, and the result is false whenever
        // Google Fit is off.
        val triggerAutoSaveSession = workoutDuration >= GoogleFitConstants.MIN_MINUTES_WATCHED_THRESHOLD
        val triggerCelebrateVideo = triggerCelebrateVideo(workoutDuration, videoDuration)
        return isGoogleFitEnabled() && (triggerAutoSaveSession || triggerCelebrateVideo)
    }

    fun triggerCelebrateVideo(workoutDuration: Long, videoDuration: Int) : Boolean {
        // True when the share watched is 75 % or more: 45 of 60 gives exactly 75.0. A zero
        // videoDuration yields Infinity and true, or NaN and false when the workout is also zero.
        // The debug setting forces true.
        return ((workoutDuration.toDouble() / videoDuration) * 100 >= 75.0)
                || SettingsDebugHelper.isAlwaysCelebrateVideoEnabled()
    }

}
