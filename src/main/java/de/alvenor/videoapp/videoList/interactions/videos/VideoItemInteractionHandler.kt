/*
 * Turns video item interactions into app actions for a given activity and breadcrumb trail. Every
 * callback returns at once when the video is null, and none of them uses the adapter position.
 * Play, start-download and share run command objects. Delete, pause, resume and retry call the
 * downloads service directly. Favourite/bookmark and show-information first check connectivity and
 * post a NoInternetEvent on the default EventBus instead of opening their bottom sheet.
 */
package de.alvenor.videoapp.videoList.interactions.videos

import android.app.Activity

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsService
import de.alvenor.videoapp.global.command.video.DownloadVideoCommand
import de.alvenor.videoapp.global.command.video.PlayVideoCommand
import de.alvenor.videoapp.global.command.video.ShareVideoCommand
import de.alvenor.videoapp.global.events.NoInternetEvent
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.userLists.views.bottomMenu.ListSelectionBottomSheetMenu
import de.alvenor.videoapp.video.bottomsheets.VideoDetailsBottomSheetFragment

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.koin.java.KoinJavaComponent.inject

class VideoItemInteractionHandler
    (
    private val activity: Activity,
    private val mBreadcrumb: ArrayList<String>?
) : AVideoItemInteractionObserver() {

    /**
     * Models
     * */

    private val mDownloadsService: Lazy<IDownloadsService> = inject(IDownloadsService::class.java)
    // Both dependencies are Lazy, so they are resolved through Koin only when value is first read
    // in a callback.
    private val mConnectivityModel: Lazy<IConnectivityModel> = inject(IConnectivityModel::class.java)

    /**
     * Fields
     * */

    private val mEventBus: EventBus = EventBus.getDefault()

    override fun onPlay(
        adapterPosition: Int, videoVO: FirestoreVideoVO?, userProgramVO: UserProgramVO?,
        userProgramUnitIndex: Int?, programmeUnitId : Int?, programmeUserUnitId: Int?
    ) {
        // A null video ends the call without an action or an event.
        videoVO ?: return

        val playVideoCommand = PlayVideoCommand(
            activity, videoVO, mBreadcrumb, userProgramVO,
            userProgramUnitIndex, programmeUnitId, programmeUserUnitId)
        playVideoCommand.execute()
    }

    override fun onStartDownload(adapterPosition: Int, videoVO: FirestoreVideoVO?) {
        videoVO ?: return

        // Starting a download goes through the command with the activity and breadcrumb, while the
        // other download actions below call the service directly.
        val downloadCommand = DownloadVideoCommand(activity, videoVO, mBreadcrumb)
        downloadCommand.execute()
    }

    override fun onDeleteDownload(adapterPosition: Int, videoVO: FirestoreVideoVO?) {
        videoVO ?: return

        mDownloadsService.value.deleteVideo(videoVO)
    }

    override fun onPauseDownload(adapterPosition: Int, videoVO: FirestoreVideoVO?) {
        videoVO ?: return

        mDownloadsService.value.pauseDownload(videoVO)
    }

    override fun onResumeDownload(adapterPosition: Int, videoVO: FirestoreVideoVO?) {
        videoVO ?: return

        mDownloadsService.value.resumeDownload(videoVO)
    }

    override fun onFailedDownload(adapterPosition: Int, videoVO: FirestoreVideoVO?) {
        videoVO ?: return
        // A failed download is handled by asking the service to retry it.
        mDownloadsService.value.retryDownload(videoVO)
    }

    override fun onHandleFavoriteOrBookmark(adapterPosition: Int, videoVO: FirestoreVideoVO?) {
        videoVO ?: return

        // Opening the list menu needs a connection even when the video is downloaded.
        if (!mConnectivityModel.value.isConnected()) {
            mEventBus.post(NoInternetEvent())
            return
        }

        // Receives the activity, the video and the breadcrumb, plus two fixed boolean flags.
        ListSelectionBottomSheetMenu
            .newInstance(
                activity,
                videoVO,
                true,
                mBreadcrumb,
                false
            ).show()
    }

    override fun onShowInformation(
        adapterPosition: Int,
        videoVO: FirestoreVideoVO?,
        userProgramVO: UserProgramVO?,
        userProgramUnitIndex: Int?, programmeUnitId : Int?, programmeUserUnitId: Int?
    ) {
        videoVO ?: return

        // Offline use is allowed only for downloaded videos. Offline with no download posts the
        // event; offline with a downloaded version still opens the details.
        if (!mConnectivityModel.value.isConnected() &&
            !videoVO.hasDownloadedVersion()
        ) {
            mEventBus.post(NoInternetEvent())
            return
        }

        // The video id is passed as a string with a null first argument. Only the program and unit
        // index are passed on; programmeUnitId and programmeUserUnitId are not.
        VideoDetailsBottomSheetFragment.navToThis(
            null,
            videoVO.videoId.toString(),
            videoVO, userProgramVO, userProgramUnitIndex)
    }

    override fun onShare(adapterPosition: Int, videoVO: FirestoreVideoVO?) {
        videoVO ?: return

        val shareVideoCommand = ShareVideoCommand(videoVO, activity)
        shareVideoCommand.execute()
    }
}
