/*
 * Shows one video's details in a bottom sheet. It reads a video id from its arguments, asks the
 * view model for that video, keeps the result in videoVO and fills the layout in updateUI. While
 * it is registered on the default EventBus, video-data and download-status events for the same
 * video id refresh the rating and the embedded item view. Taps on that item view come back through
 * the listener callbacks and become play, list, download, share or download-control actions. The
 * companion either builds the argument bundle, including the sheet height, or posts a navigation
 * event carrying a fragment made by ViewstatesFactory.
 */
package de.alvenor.videoapp.video.bottomsheets

import android.content.Context
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import de.telbenor.text.TextHelper
import de.alvenor.videoapp.R
import de.alvenor.videoapp.downloads.models.DownloadsModel
import de.alvenor.videoapp.global.command.video.DownloadVideoCommand
import de.alvenor.videoapp.global.command.video.PlayVideoCommand
import de.alvenor.videoapp.global.command.video.ShareVideoCommand
import de.alvenor.videoapp.global.dialogs.ARoundedBottomSheetDialogFragment
import de.alvenor.videoapp.global.events.VideoDataChangedEvent
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.helper.DisplayHelper
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.views.LevelNumbersView
import de.alvenor.videoapp.global.views.RatingDisplayView
import de.alvenor.videoapp.global.views.video.LightVideoItemView
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.userLists.views.bottomMenu.ListSelectionBottomSheetMenu
import de.alvenor.videoapp.video.viewModel.VideoDetailViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent

@Deprecated("we use VideoDetailsBottomSheetFragment instead")
class VideoInfoWithImageBottomSheet: ARoundedBottomSheetDialogFragment(), LightVideoItemView.OnClickListener {

    /**
     * Stays null until the first successful load. updateUI reads it, and onVideoDataChangedEvent
     * compares incoming ids against it.
     */
    private var videoVO: FirestoreVideoVO? = null

    private val viewModel: VideoDetailViewModel by viewModel()

    /**
     * Returns null when there are no arguments or no "video_id" entry, and in that case
     * onViewCreated starts no load.
     */
    private fun getVideoID(): String? {
        return arguments?.getString("video_id")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_program_detail_video_view_bottomsheet, container, false)
    }

    /**
     * The close button gives haptic feedback and then dismisses the sheet.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            this.dismiss()
        }

        // The load runs each time the view is created. The success callback stores the result and
        // calls updateUI, which uses requireView(), so it relies on the view still being present
        // when the callback runs.
        getVideoID()?.let { videoId ->
            viewModel.getVideoForId(view.context, videoId)?.onSuccess {
                videoVO = it.result
                updateUI()
            }
        }

    }

    /**
     * Looks every view up again on each call instead of caching it. Setting the item view's
     * listener to this sheet routes its button taps to the callbacks below. While videoVO is null,
     * every text and value here is set to null.
     */
    private fun updateUI() {
        val videoItemView = requireView().findViewById<LightVideoItemView>(R.id.defaultVideoItemView)
        val titleLabel = requireView().findViewById<TextView>(R.id.titleLabel)
        val teacherTextView = requireView().findViewById<TextView>(R.id.teacherValue)
        val levelView = requireView().findViewById<LevelNumbersView>(R.id.levelValue)
        val durationTextView = requireView().findViewById<TextView>(R.id.durationValue)
        val styleTextView = requireView().findViewById<TextView>(R.id.styleValue)
        val effortTextView = requireView().findViewById<TextView>(R.id.effortValue)
        val accessoriesTextView = requireView().findViewById<TextView>(R.id.accessoriesValue)
        val targetTextView = requireView().findViewById<TextView>(R.id.targetValue)
        val ratingDisplayView = requireView().findViewById<RatingDisplayView>(R.id.ratingDisplayView)
        val descriptionTextView = requireView().findViewById<TextView>(R.id.descriptionTextView)
        with(videoItemView) {
            this.videoVO = this@VideoInfoWithImageBottomSheet.videoVO
            listener = this@VideoInfoWithImageBottomSheet
        }

        titleLabel.text = videoVO?.title
        teacherTextView.text = videoVO?.allTeacherString
        levelView.setLevels(videoVO?.levelNumbers)
        durationTextView.text = videoVO?.durationString
        styleTextView.text = videoVO?.allStyles
        // effort is turned into text only when present, so a missing effort leaves the field with
        // null text.
        effortTextView.text = videoVO?.effort?.toString()
        accessoriesTextView.text = videoVO?.accessoriesString
        targetTextView.text = videoVO?.targetString
        ratingDisplayView.setCount(videoVO?.ratingCount)
        ratingDisplayView.setRating(videoVO?.rating)

        videoItemView.videoVO = videoVO

        // The description is loaded separately and rendered from HTML with bullet points
        videoVO?.videoId?.let { videoId ->
            viewModel.getVideoForId(requireContext(), videoId.toString())?.onSuccess {
                // The description is applied only when the loaded video has one; otherwise the
                // text view keeps whatever it showed before.
                it.result.description?.let {
                    // The bullet radius and gap are read as pixel sizes from dimension resources
                    // and passed to TextHelper.fromHtml together with the HTML string.
                    val bulletDotRadius = this.resources.getDimensionPixelSize(R.dimen.bulletpoint_radius)
                    val bulletGapRadius = this.resources.getDimensionPixelSize(R.dimen.bulletpoint_gap)
                    val desc = TextHelper.fromHtml(it, bulletDotRadius, bulletGapRadius)
                    descriptionTextView.text = desc
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration is guarded because EventBus throws when the same subscriber is registered
        // twice. It is undone in onPause and repeated in onResume, so a sheet that pauses and
        // resumes without stopping keeps getting events.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Registers again here because onPause unregisters, and a sheet can resume without passing
     * through onStart.
     */
    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * From now until the next onResume, neither handler below receives events.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Events for other videos are ignored. A match replaces the whole stored video, but only the
     * rating and the item view are redrawn; title, teacher and the other fields keep their earlier
     * text.
     */
    @Subscribe
    fun onVideoDataChangedEvent(event: VideoDataChangedEvent) {
        if (event.videoVO?.videoId != videoVO?.videoId) return
        videoVO = event.videoVO
        // Reading the views through the nullable view means nothing is updated once the view has
        // been destroyed.
        val ratingDisplayView = view?.findViewById<RatingDisplayView>(R.id.ratingDisplayView)
        ratingDisplayView?.setCount(videoVO?.ratingCount)
        ratingDisplayView?.setRating(videoVO?.rating)
        val defaultVideoItemView = view?.findViewById<LightVideoItemView>(R.id.defaultVideoItemView)
        defaultVideoItemView?.videoVO = event.videoVO
    }

    @Subscribe
    fun onVideoDownloadStatusChanged(event: DownloadsModel.DownloadsModelEvent) {
        // Only batch-status updates are handled. The match is made against the video currently
        // shown in the item view, not against the videoVO field.
        if (event.type==DownloadsModel.DownloadsModelEvent.Type.UPDATE_BY_DOWNLOAD_BATCH_STATUS) {
            val defaultVideoItemView = view?.findViewById<LightVideoItemView>(R.id.defaultVideoItemView)
            val isThisPlayerUpdated = defaultVideoItemView?.videoVO?.videoId == event.videoVO.videoId
            if (isThisPlayerUpdated) {
                defaultVideoItemView?.videoVO = event.videoVO
                return
            }
        }
    }

    /**
     * Returns without doing anything when the sheet is not attached to a context. The breadcrumb
     * comes from pageProperties, which is inherited from the base sheet, and the unit and program
     * values are passed to PlayVideoCommand unchanged.
     */
    override fun onPlayButtonClick(videoVO: FirestoreVideoVO, userProgramVO: UserProgramVO?, userProgramUnitIndex: Int?, programmeUnitId: Int?, programmeUserUnitId: Int?) {
        val context = this.context ?: return
        val pageProperties = this.pageProperties
        PlayVideoCommand(context, videoVO, pageProperties?.breadcrumb, userProgramVO, userProgramUnitIndex, programmeUnitId, programmeUserUnitId)
            .execute()
    }

    /**
     * Opens the list selection menu for this video only while a context is available.
     */
    override fun onFavoriteButtonClick(videoVO: FirestoreVideoVO) {
        context?.let {
            ListSelectionBottomSheetMenu.newInstance(it, videoVO, true).show()
        }
    }

    /**
     * DownloadVideoCommand is given the hosting activity, so the tap is ignored once the sheet is
     * detached from it.
     */
    override fun onDownloadButtonClick(videoVO: FirestoreVideoVO) {
        activity?.let {
            DownloadVideoCommand(it, videoVO).execute()
        }
    }

    override fun onDeleteButtonClick(videoVO: FirestoreVideoVO) {
    }

    /**
     * Pause, resume and retry each hand the video straight to the view model.
     */
    override fun onPauseDownloadClick(videoVO: FirestoreVideoVO) {
        viewModel.pauseDownload(videoVO)
    }

    override fun onResumeDownloadClick(videoVO: FirestoreVideoVO) {
        viewModel.resumeDownload(videoVO)
    }

    override fun onRetryDownloadClick(videoVO: FirestoreVideoVO) {
        viewModel.retryDownload(videoVO)
    }

    /**
     * Sharing also requires an attached context.
     */
    override fun onShareButtonClick(videoVO: FirestoreVideoVO) {
        context?.let { context ->
            ShareVideoCommand(videoVO, context).execute()
        }
    }

    override fun onInfoButtonClick(videoVO: FirestoreVideoVO) {

    }

    companion object {

        const val TAG = "VideoViewBottomSheet"

        /**
         * Resolved lazily from Koin on first use. newInstance needs it because the new sheet has
         * no context of its own yet.
         */
        private val mContext: Context by KoinJavaComponent.inject(Context::class.java)

        fun newInstance(
            videoId: String, userProgramVO: UserProgramVO? = null, userProgramUnitIndex: Int? = null,
            pageProperties: PageProperties
        ): VideoInfoWithImageBottomSheet {
            // Worked example: with a display height of 2000 px, a tablet gets 1800 and a phone
            // gets the full 2000.
            val isTablet = mContext.resources.getBoolean(R.bool.is_tablet)
            val displayHeight = DisplayHelper.getDisplayHeight(mContext)
            // Tablets open the sheet at 90% of the display height
            val bottomSheetHeight = if (isTablet) { (displayHeight * 0.9).toInt() } else { displayHeight }
            val sheet = VideoInfoWithImageBottomSheet()
            val args = Bundle()
            // The computed height is stored under "arg.peek.height", next to the video id that
            // getVideoID reads back.
            args.putInt("arg.peek.height", bottomSheetHeight)
            args.putString("video_id", videoId)

            // The optional program and unit index are written only when given, so a missing value
            // leaves no key in the bundle.
            if (userProgramVO != null) {
                args.putParcelable("arg.user.program.vo", userProgramVO)
            }

            if (userProgramUnitIndex!=null) {
                args.putInt("video_user_program_unit_index", userProgramUnitIndex)
            }

            // pageProperties is stored in every case, with no null check.
            args.putParcelable("pageProperties", pageProperties)
            sheet.arguments = args
            return sheet
        }

        /**
         * Builds nothing itself. It asks ViewstatesFactory for a VideoInfoWithImage fragment from
         * the breadcrumb, id, program and unit index, then posts it as a NavigateToFragmentEvent
         * for whatever subscriber handles navigation.
         */
        fun navToThis(
            breadcrumb: java.util.ArrayList<String>?=null,
            videoId: String, userProgramVO: UserProgramVO?=null, unitIndex: Int? = null
        ) {

            val fragment = ViewstatesFactory.makeFragment(
                ViewstatesFactory.ViewstateType.VideoInfoWithImage,
                breadcrumb,
                videoId,
                userProgramVO,
                unitIndex
            )

            EventBus.getDefault().post(
                NavigateToFragmentEvent(
                    fragment, true, false
                )
            )
        }
    }
}
