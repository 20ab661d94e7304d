/*
 * Reports a watched video to the API and reacts to the server's reply. The constructor reads the
 * bundle, after debug settings are applied, into fields and computes the watched percentage. It
 * also stores the video in that bundle so the follow-up dialogs and the Google Fit event receive
 * it. When offline, execute completes with "NoInternet" and makes no call. When online with a user
 * id, breadcrumb and video version, it sends the watch request. Depending on the reply it then
 * refreshes the program lists and opens a program, unit or celebration dialog, and it may post a
 * Google Fit event. If any of those three values is missing, the task fails.
 */
package de.alvenor.videoapp.global.command.video

import android.content.Context
import android.os.Bundle

import bolts.Task

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.model.vo.VideoVersionVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.video.IVideoService
import de.alvenor.videoapp.global.services.video.VideoService
import de.alvenor.videoapp.googlefit.VideoCompletedDialogFragment
import de.alvenor.videoapp.googlefit.events.GoogleFitEvent
import de.alvenor.videoapp.googlefit.helpers.GoogleFitHelper
import de.alvenor.videoapp.googlefit.models.FitActionRequestCode
import de.alvenor.videoapp.programs.dialogs.ProgramCompletedDialogFragment
import de.alvenor.videoapp.programs.dialogs.ProgramUnitCompletedDialogFragment
import de.alvenor.videoapp.programs.models.IUserProgramsModel
import de.alvenor.videoapp.settings.util.helpers.SettingsDebugHelper

import kotlin.math.roundToInt

import org.greenrobot.eventbus.EventBus
import org.koin.java.KoinJavaComponent

/**
 * Sends the watched video to the API and runs additional tasks
 *
 * 1) Google Fit
 *
 */
class WatchedVideoCommand(
    private val mContext: Context,
    bundle: Bundle,
    private val mVideoVO: FirestoreVideoVO
) : ACommand<Any>() {

    private val mConnectivityModel: IConnectivityModel = KoinJavaComponent.get(IConnectivityModel::class.java)
    private val mUserProgramsModel: IUserProgramsModel = KoinJavaComponent.get(IUserProgramsModel::class.java)
    private val mSessionModel: ISessionModel = KoinJavaComponent.get(ISessionModel::class.java)
    /**
     * Created directly rather than taken from Koin like the other dependencies.
     */
    private val mVideoService: IVideoService = VideoService()

    /**
     * -1 means the video is not played as part of a program; the init block overwrites these from
     * the bundle with the same default.
     */
    private var mProgrammeId: Int = -1
    private var mProgrammeUserUnitId: Int = -1
    private var mProgrammeUnitId: Int = -1

    private val mBundle: Bundle = SettingsDebugHelper.applyDebugSettingsToBundle(bundle)
    /**
     * Throws at construction if the bundle has no "video_version_id"; a version id the video
     * doesn't know yields null, which execute treats as an error.
     */
    private val mVideoVersionVO: VideoVersionVO? = mVideoVO.versionWithId(
        mBundle.getString("video_version_id")!!
    )
    private val mVideoDuration: Int = bundle.getInt("video_duration")
    private val mWorkoutDuration: Int = mBundle.getInt("video_workout_duration")
    private val mBreadcrumb: ArrayList<String>? = mBundle.getStringArrayList(
        "video_breadcrumb"
    )
    private val mSessionID = mBundle.getInt("video_session_id")
    /**
     * Example: a workout of 900 s on a 1200 s video gives 75; 1800 s gives 150, capped to 100.
     */
    private val mCurrentPositionPercentage: Int =
        getVideoPositionPercentage(mWorkoutDuration.toLong(), mVideoDuration)

    /**
     * Declared after the property initializers, so mBundle already exists when this runs.
     */
    init {
        mBundle.putParcelable("video", mVideoVO)
        mProgrammeId = mBundle.getInt("video_program_id", -1)
        mProgrammeUnitId = mBundle.getInt("video_program_unit_id", -1)
        mProgrammeUserUnitId = mBundle.getInt("video_user_program_unit_id", -1)
    }

    override fun execute(): Task<Any> {
        return when {
            mConnectivityModel.isConnected() -> {
                // User id, breadcrumb and version are all required by the watch call; the user id
                // is read again with !! when passed.
                if (mSessionModel.getUserId() != null
                    && mBreadcrumb != null
                    && mVideoVersionVO != null
                ) {
                    mVideoService.watch(
                        mVideoVO, mVideoVersionVO,
                        mCurrentPositionPercentage, mSessionModel.hasValidAbo(), mWorkoutDuration,
                        mBreadcrumb, mSessionID, mProgrammeId, mProgrammeUnitId, mProgrammeUserUnitId,
                        mSessionModel.getUserId()!!
                    ).continueWithTask { videoWatchedTask ->

                        if (videoWatchedTask.result?.unitComplete == true) {
                            // Only reached when the server reports the unit complete. A completed
                            // program reloads completed programs first, then running ones and its
                            // dialog; this inner task is not returned, so the command's task
                            // doesn't wait for it.
                            if (videoWatchedTask.result?.programComplete != null
                                && videoWatchedTask.result?.programComplete!!
                            ) {
                                mUserProgramsModel.updateCompletedPrograms(mContext)
                                    .onSuccess {
                                        mUserProgramsModel.updateRunningPrograms(mContext)
                                        ProgramCompletedDialogFragment.navToThis(mBundle, null)
                                        it
                                    }
                            } else {
                                // Unit done but program not: only running programs are refreshed,
                                // without waiting, before the unit dialog opens.
                                mUserProgramsModel.updateRunningPrograms(mContext)
                                ProgramUnitCompletedDialogFragment.navToThis(mBundle, null)
                            }
                        } else if (GoogleFitHelper.triggerCelebrateVideo(
                                mWorkoutDuration.toLong(), mVideoDuration
                            )
                        ) {
                            // The celebration dialog is considered only when no unit was
                            // completed, so at most one dialog opens per reply.
                            VideoCompletedDialogFragment.navToThis(mBundle, null)
                        }

                        // Checked independently of the dialog branch, so the Google Fit event can
                        // be posted alongside any dialog.
                        if (GoogleFitHelper.triggerSaveToGoogleFit(
                                mWorkoutDuration.toLong(), mVideoDuration
                            )
                        ) {
                            val event = GoogleFitEvent(
                                FitActionRequestCode.SIGN_IN_AND_INSERT_SESSION, mBundle
                            )
                            EventBus.getDefault().post(event)
                        }

                        // The command's task carries the watch call's own result, not that of the
                        // refreshes started above.
                        videoWatchedTask.cast<Any>()
                    }

                } else {
                    // Missing data gives a failed task instead of a silent success.
                    Task.forError(Exception("WatchedVideoCommand: error"))
                }
            }
            else -> {
                // Offline is a successful completion with a marker string, not an error.
                Task.forResult("NoInternet")
            }
        }
    }

    /**
     * Percentage of the video covered by the workout time, capped at 100. With a zero duration the
     * quotient is infinite or NaN, and 100F > x is false for both, so 100 is returned.
     */
    private fun getVideoPositionPercentage(workoutDuration: Long, duration: Int): Int {
        // limited to 100%
        val percentage = 100F.coerceAtMost(workoutDuration.toFloat() / duration.toFloat() * 100)

        // Round to int
        return percentage.roundToInt()
    }

}
