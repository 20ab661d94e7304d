/*
 * Starts playback of a video for a subscriber and shows the paywall to anyone else. A downloaded
 * version is preferred and plays even offline. Without one the device must be online, and then
 * either the first streamed version plays or a dialog asks whether to watch with or without music.
 * The actual playback goes to PlayVideoVersionCommand, which receives the breadcrumb and all
 * program arguments unchanged. execute does not wait on that task; it returns a completed null
 * task, or ShowPaywallCommand's task in the paywall branch.
 */
package de.alvenor.videoapp.global.command.video

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View

import bolts.Task

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.events.NoInternetEvent
import de.alvenor.videoapp.global.model.vo.VideoVersionVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.searchFilters.views.bottom_sheet.SelectionDialog
import de.alvenor.videoapp.programs.vos.UserProgramVO

import org.greenrobot.eventbus.EventBus
import org.koin.java.KoinJavaComponent

class PlayVideoCommand(private val context: Context, private val videoVO: FirestoreVideoVO, private val breadcrumb: ArrayList<String>? = null, private val userProgramVO: UserProgramVO? = null, private val userProgramUnitIndex: Int? = null, private val programmeUnitId: Int? = null, private val programmeUserUnitId: Int? = null ) : ACommand<Void>() {
    private val connectivityModel: IConnectivityModel = KoinJavaComponent.get(IConnectivityModel::class.java)
    private val sessionModel: ISessionModel = KoinJavaComponent.get(ISessionModel::class.java)

    override fun execute(): Task<Void> {
        if (sessionModel.hasValidAbo()) {
            if (videoVO.hasDownloadedVersion()) {
                PlayVideoVersionCommand(context, videoVO, videoVO.downloadedVersion(), null, breadcrumb, userProgramVO, userProgramUnitIndex, programmeUnitId, programmeUserUnitId).execute()
            } else if (!connectivityModel.isConnected) {
                EventBus.getDefault().post(NoInternetEvent())
                return Task.forResult(null)
            } else {
                val id = videoVO.videoId
                val hasMultipleVersions = (videoVO.versions?.size ?: 0) > 1
                val hasVersionsWithMusic = (videoVO.versions?.filter { version -> version.withMusic == true  }?.size ?: 0) > 0
                // The dialog flag depends only on the version count and on one version having
                // music. For example, two versions with withMusic true and null give true, so the
                // dialog opens. Two versions that are both false give false, so the first version
                // plays directly.
                val hasVersionsWithoutMusic = hasVersionsWithMusic && hasMultipleVersions

                if (hasVersionsWithoutMusic) {
                    showVideoVersionOptionsDialog(userProgramVO, userProgramUnitIndex, breadcrumb)
                } else {
                    // If versions is null or empty, nothing plays and execute still returns a
                    // completed task.
                    videoVO.versions?.getOrNull(0)?.let { version ->
                        PlayVideoVersionCommand(context, videoVO, version, null, breadcrumb, userProgramVO, userProgramUnitIndex, programmeUnitId, programmeUserUnitId).execute()
                    }
                }
            }
        } else {
            return ShowPaywallCommand(videoVO.videoId.toString(), userProgramVO, userProgramUnitIndex, breadcrumb).execute()
        }
        return Task.forResult(null)
    }

    /**
     * A null withMusic counts as without music, so such versions match dialog position 0.
     */
    private fun isWithMusic(videoVersionVO: VideoVersionVO): Boolean {
        return videoVersionVO.withMusic ?: false
    }

    /**
     * The caller passes the command's own fields, so these parameters hold the same values;
     * programmeUnitId and programmeUserUnitId are read from the fields directly.
     */
    private fun showVideoVersionOptionsDialog(userProgramVO: UserProgramVO?, userProgramUnitIndex: Int?, breadcrumb: ArrayList<String>?) {
        // The order of the entries fixes the positions the click handler tests: 0 means without
        // music and 1 means with music.
        val entries = listOf(Pair(true, context.getString(R.string.text_without_music)), Pair(false, context.getString(R.string.text_with_music)))
        SelectionDialog(
                context,
                object : SelectionDialog.OnItemClickListener {
                    override fun onViewClicked(view: View, position: Int) {
                        view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

                        val filteredVersions = if (position == 0) { // ohne Musik
                            videoVO.versions?.filter { versionVO ->
                                return@filter !isWithMusic(versionVO)
                            }
                        } else if (position == 1) { // mit Musik
                            videoVO.versions?.filter { versionVO ->
                                return@filter isWithMusic(versionVO)
                            }
                        } else {
                            null
                        }
                        // Only the first matching version plays. If no version fits the choice,
                        // for example every version has music and the user picks without, nothing
                        // happens.
                        filteredVersions?.getOrNull(0)?.also { aVersion ->
                            if (sessionModel.hasValidAbo()) {
                                PlayVideoVersionCommand(context, videoVO, aVersion, null, breadcrumb, userProgramVO, userProgramUnitIndex, programmeUnitId, programmeUserUnitId).execute()
                            }
                        }
                    }
                },
                entries,
                null,
                context.getString(R.string.text_dialog_title_which_video_version_watch)
        ).show()
    }
}
