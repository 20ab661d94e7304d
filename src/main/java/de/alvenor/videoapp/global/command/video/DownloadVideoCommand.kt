/*
 * Starts a download of one video for a subscriber and sends anyone else to the paywall. execute
 * checks, in order, the subscription, whether the video is already downloaded, and connectivity;
 * each early stop returns a completed task with a null result. If the video has more than one
 * download version, a selection dialog opens and the download starts only from its click callback.
 * Otherwise the download is queued right away and a toast confirms it. The paywall branch returns
 * ShowPaywallCommand's own task instead.
 */
package de.alvenor.videoapp.global.command.video

import android.app.Activity
import android.view.HapticFeedbackConstants
import android.view.View

import bolts.Task

import de.telbenor.helpers.ToastHelper
import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsService
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.events.NoInternetEvent
import de.alvenor.videoapp.global.model.vo.DownloadVersionVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.searchFilters.views.bottom_sheet.SelectionDialog

import org.greenrobot.eventbus.EventBus
import org.koin.java.KoinJavaComponent

class DownloadVideoCommand(private val activity: Activity, private val videoVO: FirestoreVideoVO, private val breadcrumb: ArrayList<String>? = null) : ACommand<Void>() {

    /**
     * All four collaborators are fetched from Koin when the command is constructed, so they must
     * be registered before any instance is created.
     */
    private val connectivityModel: IConnectivityModel = KoinJavaComponent.get(IConnectivityModel::class.java)
    private val downloadsService: IDownloadsService = KoinJavaComponent.get(IDownloadsService::class.java)
    private val downloadsModel: IDownloadsModel = KoinJavaComponent.get(IDownloadsModel::class.java)
    private val sessionModel: ISessionModel = KoinJavaComponent.get(ISessionModel::class.java)

    override fun execute(): Task<Void> {
        if (this.sessionModel.hasValidAbo()) {
            // This runs before the connectivity check, so a video that is already downloaded gets
            // the toast even when offline.
            if (this.downloadsModel.hasVideo(videoVO)) {
                ToastHelper.showToastWithStringResource(activity, R.string.video_already_in_downloads, videoVO.title)
                return Task.forResult(null)
            } else if (!this.connectivityModel.isConnected) {
                EventBus.getDefault().post(NoInternetEvent())
                return Task.forResult(null)
            }

            // With zero or one version the else branch runs; with zero, getOrNull(0) passes null
            // as the download version.
            if (videoVO.downloadVersions().size > 1) {
                val versions: List<DownloadVersionVO> = videoVO.downloadVersions().toList()
                showVideoDownloadVersionOptionsDialog()
            } else {
                downloadsService.downloadVideo(videoVO, videoVO.defaultVersion(),  videoVO.downloadVersions().getOrNull(0))
                ToastHelper.showToastWithStringResource(activity, R.string.video_download_added, videoVO.title)
            }
        } else {
            return ShowPaywallCommand(videoVO.videoId.toString(), null, null, breadcrumb).execute()
        }

        return Task.forResult(null)
    }

    private fun showVideoDownloadVersionOptionsDialog() {
        // versions without a title are left out of the selection
        val titledVersions = videoVO.downloadVersions().toList().filter { versionVO -> versionVO.title != null }
        // titledVersions is filtered before mapping, so entry positions line up with
        // titledVersions indices: with versions [A, untitled, B] the dialog shows A and B, and
        // position 1 selects B.
        val entries = titledVersions.mapNotNull { versionVO -> versionVO.title?.let { title -> Pair(false, title) } }

        SelectionDialog(
                activity,
                object : SelectionDialog.OnItemClickListener {
                    override fun onViewClicked(view: View, position: Int) {
                        view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

                        // The subscription is checked again when the user clicks, since it may
                        // have changed while the dialog was open.
                        if (sessionModel.hasValidAbo()) {
                            titledVersions.getOrNull(position)?.also { downloadVersion ->
                                downloadsService.downloadVideo(videoVO, videoVO.defaultVersion(), downloadVersion)
                            }
                        }
                    }
                },
                entries,
                null,
                activity.getString(R.string.text_dialog_title_which_video_version_download)
        ).show()
    }
}
