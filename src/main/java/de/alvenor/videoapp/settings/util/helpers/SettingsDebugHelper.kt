/*
 * Reads four boolean debug flags from the settings repository, each false when unset. One of them
 * is used to rewrite video-tracking values in a Bundle so a video counts as fully watched. The
 * repository is injected lazily through Koin, so Koin must be started before the first call to any
 * method here.
 */
package de.alvenor.videoapp.settings.util.helpers

import android.os.Bundle

import de.alvenor.videoapp.settings.model.ISettingsRepository
import de.alvenor.videoapp.settings.util.SettingsConstants

import org.koin.java.KoinJavaComponent

/**
 * Helper for Settings Debugging
 */
internal object SettingsDebugHelper {

    /**
     * The delegate resolves the repository on first access, not when this object is initialised.
     */
    private val settingsRepository: ISettingsRepository by KoinJavaComponent.inject<ISettingsRepository>(
        ISettingsRepository::class.java
    )

    // switch to check Debug-flag
    fun isAlwaysCelebrateVideoEnabled(): Boolean {
        // The second argument is the fallback returned when no value is stored for the key.
        return settingsRepository.getNotificationsValueForKey(
            SettingsConstants.DEBUG_ALWAYS_TRIGGER_CELEBRATION, false
        )
    }

    fun isAlwaysRateVideoEnabled(): Boolean {
        return settingsRepository.getNotificationsValueForKey(
            SettingsConstants.DEBUG_ALWAYS_TRIGGER_VIDEO_RATING, false
        )
    }

    fun isResetRecentItemsOnLogoutEnabled(): Boolean {
        return settingsRepository.getNotificationsValueForKey(
            SettingsConstants.DEBUG_LOGOUT_RESET_NEWS, false
        )
    }

    fun isWatchVideoCompleteEnabled(): Boolean {
        return settingsRepository.getNotificationsValueForKey(
            SettingsConstants.DEBUG_WATCH_100_PERCENT_ID, false
        )
    }


    /**
     * Override the Bundle-Settings for Video-Tracking
     * @return the bundle overriden or identical
     */
    fun applyDebugSettingsToBundle(bundle: Bundle): Bundle {
        // For example, a video_duration of 300 sets video_workout_duration to 300 and
        // video_current_position to 300L. A missing duration reads as 0, so both become 0. The
        // bundle is changed in place and the same instance is returned.
        if (isWatchVideoCompleteEnabled()) {
            val duration = bundle.getInt("video_duration")
            bundle.putInt("video_workout_duration", duration)
            bundle.putLong(
                "video_current_position", duration.toLong()
            )
        }
        return bundle
    }
}
