/*
 * Decides whether to open the video rating dialog and reports the outcome as a "Success" or
 * "Failed" string task. The dialog is allowed only for a German user locale, and only if the debug
 * setting forces it or the bundled video is unrated while the device is online and the
 * subscription is valid.
 */
package de.alvenor.videoapp.global.command.video

import android.content.Context
import android.os.Bundle

import bolts.Task

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.settings.util.helpers.SettingsDebugHelper
import de.alvenor.videoapp.videoRating.VideoRatingDialogFragment

import java.util.Locale

import org.koin.java.KoinJavaComponent

class RateVideoCommand(private val context: Context, private val bundle: Bundle?) : ACommand<String>() {

    private val mConnectivityModel: IConnectivityModel = KoinJavaComponent.get(IConnectivityModel::class.java)
    private val mSessionModel: ISessionModel = KoinJavaComponent.get(ISessionModel::class.java)

    override fun execute(): Task<String> {

        val isVideoRateVideo = isRateVideoEnabled()
        val isRateVideoEnabledForDebug = SettingsDebugHelper.isAlwaysRateVideoEnabled() // for developer
        // Locale equality means this is true only for a locale with language de and no country or
        // variant.
        val isUserLanguageIsGerman =  InternationalizationManager.getLocaleFromContext(context) == Locale.GERMAN

        when {
            (isVideoRateVideo || isRateVideoEnabledForDebug) && isUserLanguageIsGerman -> {
                val videoId = bundle?.getString("video_id")

                // "Success" is returned even when the bundle has no video_id and no dialog opens.
                if (videoId != null) {
                    VideoRatingDialogFragment.navToThis(null, videoId)
                }
                return Task.forResult("Success")
            }
            else -> return Task.forResult("Failed")
        }
    }

    private fun isRateVideoEnabled(): Boolean {

        // A null bundle or a missing "video" parcel turns off the normal path, so only the debug
        // override can still allow rating.
        val videoVO = bundle?.getParcelable<FirestoreVideoVO>("video") ?: return false

        val hasInternet = mConnectivityModel.isConnected
        // A userStars value of -1 is what marks the video as not yet rated.
        val notRatedVideoYet = videoVO.userStars == -1
        val hasValidAbo = mSessionModel.hasValidAbo()

        return hasInternet && notRatedVideoYet && hasValidAbo
    }
}
