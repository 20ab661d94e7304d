/*
 * Shows a bottom sheet with the details of one video and forwards the user's actions on it to a
 * video interaction handler. The companion builds the fragment with either a full video object or
 * only an id in its arguments, and navToThis can also hand over a user program and unit index
 * directly. onViewCreated gets the video from the arguments or from an id lookup and fills the
 * fixed details in updateUiExcludingTeachers. Separately, it loads the teacher list so that
 * updateTeachersUI can show either a teacher picture or a text label. Every click ends in a notify
 * call on mVideoObservable that carries the fragment's current videoVO, and EventBus events
 * received between onResume and onPause refresh the download and favourite buttons.
 */
package de.alvenor.videoapp.video.bottomsheets

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import de.telbenor.text.TextHelper
import de.alvenor.videoapp.R
import de.alvenor.videoapp.downloads.models.DownloadsModel
import de.alvenor.videoapp.global.dialogs.ARoundedBottomSheetDialogFragment
import de.alvenor.videoapp.global.events.FavoritesListChangedEvent
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.extensions.loadRectImage
import de.alvenor.videoapp.global.helper.DisplayHelper
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.picasso.transformations.CircleTransformation
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterCategoryTeacher
import de.alvenor.videoapp.global.services.firestore.FirestoreTeacherService
import de.alvenor.videoapp.global.services.firestore.IFirestoreTeacherService
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.global.views.DownloadProgressView
import de.alvenor.videoapp.global.views.RatingDisplayView
import de.alvenor.videoapp.global.views.video.LightVideoItemView
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.video.viewModel.VideoDetailViewModel
import de.alvenor.videoapp.videoList.interactions.videos.AVideoItemInteractionObserver
import de.alvenor.videoapp.videoList.interactions.videos.VideoItemInteractionHandler
import de.alvenor.videoapp.videoList.interactions.videos.VideoItemInteractionObservable
import de.alvenor.videoapp.videoList.views.BaseVideoListItemHolder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent.inject

/**
 * Bottom sheet showing the details of a single video, either passed directly or loaded by its id.
 */

class VideoDetailsBottomSheetFragment : ARoundedBottomSheetDialogFragment() , DownloadProgressView.OnClickListener,
    LightVideoItemView.OnClickListener, BaseVideoListItemHolder.VideoListItemClickListener

{

    // The video shown here comes from the arguments or, when only an id was passed, from the
    // asynchronous lookup, so it can be null while clicks or events already read it.
    private var videoVO: FirestoreVideoVO? = null
    private val viewModel: VideoDetailViewModel by viewModel()
    // Teacher list from the teacher service; it stays null until that task completes, and
    // updateTeachersUI treats null as no match.
    private var filterTeachers:List<FilterCategoryTeacher>? = null
    // Observer created in updateUiExcludingTeachers and registered on mVideoObservable; it stays
    // null if the UI was never filled, and then onDismiss has nothing to unregister.
    private var mVideoInteractionHandler: VideoItemInteractionHandler? = null
    // Receives every interaction notify call from this sheet; only observers registered on it see
    // the clicks.
    private var mVideoObservable: VideoItemInteractionObservable = VideoItemInteractionObservable()

    // Program context passed on with play actions; navToThis may set it directly before the view
    // exists, and onViewCreated falls back to the arguments only while it is still null.
    private var userProgramVO: UserProgramVO? = null
    private var userProgramUnitIndex: Int? = null


    private val firestoreTeacherService: FirestoreTeacherService by inject(IFirestoreTeacherService::class.java)


    // Read from the arguments on each access; only the id-based newInstance writes this key.
    private val videoId: String? get() = arguments?.getString("video_id")

    companion object {
        const val TAG = "VideoDetailsBottomSheet"
        const val ARG_VIDEO_VO = "video_vo"
        const val DEFAULT_VIDEO_ITEM_INDEX = 0
        // Resolved lazily from Koin on first use and used only to measure the display when the
        // arguments are built.
        private val mContext: Context by inject(Context::class.java)

        /*
         * Creates the fragment when only the videoId is provided.
         */
        @Suppress("UNUSED")
        fun newInstance(
            videoId: String,
            pageProperties: PageProperties,
        ): VideoDetailsBottomSheetFragment {
            // The full display height is stored under the peek-height key and the display width
            // under fullwidth.
            val metrics = DisplayHelper.getDisplayHeight(mContext)
            val displayWidth = DisplayHelper.getDisplayWidth(mContext)
            val fragment = VideoDetailsBottomSheetFragment()
            fragment.arguments = Bundle().apply {
                putInt("arg.peek.height", metrics)
                putInt("fullwidth", displayWidth)
                // No video object is stored, so onViewCreated takes the id path and loads the
                // video.
                putString("video_id", videoId)
                putParcelable("pageProperties", pageProperties)
            }
            return fragment
        }

        /**
         * Creates the fragment when a video is directly provided.
         */
        @Suppress("UNUSED")
        fun newInstance(
            videoVo: FirestoreVideoVO,
            userProgramVO: UserProgramVO?,
            userProgramUnitIndex: Int?,
            pageProperties: PageProperties,
        ): VideoDetailsBottomSheetFragment {
            val metrics = DisplayHelper.getDisplayHeight(mContext)
            val displayWidth = DisplayHelper.getDisplayWidth(mContext)
            val fragment = VideoDetailsBottomSheetFragment()
            fragment.arguments = Bundle().apply {
                putInt("arg.peek.height", metrics)
                putInt("fullwidth", displayWidth)
                putParcelable(ARG_VIDEO_VO, videoVo)
                putParcelable("arg.user.program.vo", userProgramVO)
                // A null unit index is stored as 0, so whenever a program is present onViewCreated
                // reads 0 here rather than null.
                putInt("video_user_program_unit_index", userProgramUnitIndex ?: 0)
                putParcelable("pageProperties", pageProperties)
            }
            return fragment
        }

        /*
         * Creates the fragment through the ViewstatesFactory and navigates to it
         */
        @Suppress("UNUSED")
        fun navToThis(
            breadcrumb: ArrayList<String>? = null,
            params: String,
            videoVo: FirestoreVideoVO ?= null,
            userProgramVO: UserProgramVO?,
            userProgramUnitIndex: Int?
        )
        {
            // The factory builds the arguments from params and videoVo; the cast assumes that the
            // VideoDetails view state always yields this fragment type.
            val instance = ViewstatesFactory.makeFragment(
                ViewstatesFactory.ViewstateType.VideoDetails,
                breadcrumb,
                params,
                videoVo,
                userProgramVO,
                userProgramUnitIndex) as VideoDetailsBottomSheetFragment
            //Now add the userProgramVO to the VideoDetailsBottomSheetFragment arguments
            instance.arguments?.putParcelable("arg.user.program.vo", userProgramVO)
            instance.arguments?.putInt("video_user_program_unit_index", userProgramUnitIndex ?: 0)
            // The fields are set as well as the arguments because onViewCreated keeps non-null
            // fields. For example, a null userProgramUnitIndex stays null in the field here, while
            // the argument copy holds 0 and is not read because the program field is already set.
            instance.userProgramVO = userProgramVO
            instance.userProgramUnitIndex = userProgramUnitIndex
            // Navigation is requested through EventBus, so the fragment is only shown if some
            // registered subscriber handles NavigateToFragmentEvent.
            EventBus.getDefault().post(
                NavigateToFragmentEvent(
                    instance,
                    true,
                    false
                )
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_video_details_bottomsheet, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        videoVO = arguments?.getParcelable(ARG_VIDEO_VO) // this is null if ID is set in newInstance
        if (userProgramVO == null) userProgramVO = arguments?.getParcelable("arg.user.program.vo")
        // The unit index is read from the arguments only when a program is present and navToThis
        // set none; containsKey is needed because getInt returns 0 for a missing key.
        if (userProgramVO != null && userProgramUnitIndex == null && arguments?.containsKey("video_user_program_unit_index") == true)
            userProgramUnitIndex = arguments?.getInt("video_user_program_unit_index")
        // The else case, when there's the video id argument instead.
        if (videoVO == null) videoId?.let {
            // The lookup finishes later; the view check skips the UI update if the sheet's view is
            // already gone, since updateUiExcludingTeachers calls requireView.
            viewModel.getVideoForId(view.context, it)?.onSuccess { task ->
                videoVO = task.result
                if (this@VideoDetailsBottomSheetFragment.view != null) {
                    updateUiExcludingTeachers()
                    // Teachers are redrawn here only if their list has already arrived; otherwise
                    // the teacher callback below draws them with the video that is now set.
                    if (filterTeachers != null) updateTeachersUI(videoVO)
                }
            }
        } else {
            // The video came with the arguments, so the details can be filled at once.
            updateUiExcludingTeachers()
        }

        // This runs in parallel with the id lookup. If the teachers arrive first, videoVO is still
        // null and the teacher section falls back to the label until the lookup updates it.
        firestoreTeacherService
            .teachers
            .continueWith{
                    task ->
                filterTeachers = task.result
                // updateTeachersUI returns early by itself when the view is gone, so this callback
                // needs no view check.
                updateTeachersUI(videoVO)
            }
    }

    // Fills every section except the teachers from videoVO and wires up the buttons. It needs the
    // view to exist, and each call creates and registers a new interaction handler and appends the
    // label colons again, so it must run once per inflated view.
    private fun updateUiExcludingTeachers() {
        // Access the global widgets using requireView()
        val bodyContainer = requireView().findViewById<ConstraintLayout>(R.id.bodyContainer)
        val videoTitle = requireView().findViewById<TextView>(R.id.videoTitle)
        val playButton = requireView().findViewById<ImageButton>(R.id.playButton)
        val videoThumbnail = requireView().findViewById<ImageView>(R.id.videoImage)
        val levelValue = requireView().findViewById<TextView>(R.id.levelValue)
        val durationValue = requireView().findViewById<TextView>(R.id.durationValue)
        val styleValue = requireView().findViewById<TextView>(R.id.styleValue)
        val effortLabel = requireView().findViewById<TextView>(R.id.effortLabel)
        val effortValue = requireView().findViewById<TextView>(R.id.effortValue)
        val accessoriesLabel = requireView().findViewById<TextView>(R.id.accessoriesLabel)
        val accessoriesValue = requireView().findViewById<TextView>(R.id.accessoriesValue)
        val ratingDisplayView = requireView().findViewById<RatingDisplayView>(R.id.ratingDisplayView)
        val descriptionTextView = requireView().findViewById<TextView>(R.id.descriptionTextView)
        val favButton = requireView().findViewById<ImageButton>(R.id.favButton)
        val downloadButton = requireView().findViewById<ImageButton>(R.id.downloadButton)
        val shareButton = requireView().findViewById<ImageButton>(R.id.shareButton)
        val favButtonContainer = requireView().findViewById<LinearLayout>(R.id.favButtonContainer)
        val downloadButtonContainer = requireView().findViewById<LinearLayout>(R.id.downloadButtonContainer)
        val shareButtonContainer = requireView().findViewById<LinearLayout>(R.id.shareButtonContainer)
        val closeButton = requireView().findViewById<ImageButton>(R.id.closeButton)
        val downloadProgressView = requireView().findViewById<DownloadProgressView>(R.id.downloadProgressView)
        val specificUseLabel = requireView().findViewById<TextView>(R.id.specificUseLabel)
        val specificUseValue = requireView().findViewById<TextView>(R.id.specificUseValue)

        // The teacher image shimmers until one of the paths in updateTeachersUI stops it.
        startShimmer(view?.findViewById(R.id.teacherImageShimmerLayout))

        // Both buttons show their active look through the selected state; the favourite button is
        // selected when the video is either a favourite or bookmarked.
        downloadButton.isSelected = videoVO?.hasDownloadedVersion() ?: false
        favButton.isSelected = videoVO?.isFavorite == true || videoVO?.isBookmarked == true

        // Init interaction handler
        mVideoInteractionHandler = VideoItemInteractionHandler(requireActivity(), pageProperties?.breadcrumb)
        // Registration goes through the helper below, which clears the observable and tries again
        // if the observable rejects the observer.
        registerVideoItemInteractionObserver(mVideoInteractionHandler as AVideoItemInteractionObserver)

        // The progress view reports pause, resume and retry through this fragment's
        // DownloadProgressView.OnClickListener methods.
        downloadProgressView.setListener(this)
        downloadProgressView.setVideoDownload(videoVO?.downloadedVersion()?.downloadStatus)
        downloadProgressView.setPlayButton(playButton)

        videoTitle.text = videoVO?.title

        durationValue.text = videoVO?.durationString
        styleValue.text = videoVO?.allStyles

        // The bullet radius and gap, in pixels, are passed to the HTML formatter for list items in
        // the description.
        val indent = resources.getDimensionPixelSize(R.dimen.bulletpoint_radius)
        val space = resources.getDimensionPixelSize(R.dimen.bulletpoint_gap)
        // A null description leaves the text null; otherwise the formatted result is trimmed of
        // surrounding whitespace.
        descriptionTextView.text =
            videoVO?.description?.let {
                TextHelper.getFormattedTextFromHtml(
                    descriptionTextView.context, it, indent, space)?.trim()
            }

        // The label texts come from the layout, so the colon is added here; for example, a
        // TextView with id effortLabel that shows Effort ends up showing Effort:.
        appendColonToLabelViews(bodyContainer)
        handleRatingView(ratingDisplayView, videoVO)
        handleImage(videoThumbnail, videoVO)
        handleLevel(levelValue, videoVO)

        // The handlers below show effort and accessories only for a German locale.
        handleEffort(effortLabel, effortValue, videoVO)
        handleAccessories(accessoriesLabel, accessoriesValue, videoVO)
        handleSpecificUse(specificUseLabel, specificUseValue, videoVO)

        handleClickListeners(
            closeButton, playButton, videoThumbnail, favButton, favButtonContainer,
            downloadButton, downloadButtonContainer,shareButton, shareButtonContainer
        )

    }


    // Every button gives haptic feedback and posts its action to the view's message queue, so the
    // action runs after the click callback returns. The containers and the thumbnail forward with
    // performClick, so the feedback and the action happen once, through one path.
    private fun handleClickListeners(
        closeButton: ImageButton,
        playButton: ImageButton,
        videoThumbnail: ImageView,
        favButton: ImageButton,
        favButtonContainer: LinearLayout,
        downloadButton: ImageButton,
        downloadButtonContainer: LinearLayout,
        shareButton: ImageButton,
        shareButtonContainer: LinearLayout
    ) {
        closeButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            it.post { dismiss() }
        }
        playButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // The program unit id is looked up in the program at the stored index; with no
            // program, all three program values go out as null.
            it.post { onPlayVideo(DEFAULT_VIDEO_ITEM_INDEX, userProgramVO, userProgramUnitIndex, userProgramVO?.getProgramUnit(userProgramUnitIndex)?.id, userProgramVO?.programUserId) }
        }
        videoThumbnail.setOnClickListener { playButton.performClick() }
        favButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            it.post { onHandleFavoriteOrBookmark(DEFAULT_VIDEO_ITEM_INDEX) }
        }
        favButtonContainer.setOnClickListener { favButton.performClick() }
        downloadButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            it.post { onStartDownload(DEFAULT_VIDEO_ITEM_INDEX) }
        }
        downloadButtonContainer.setOnClickListener { downloadButton.performClick() }
        shareButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            it.post { onShare(DEFAULT_VIDEO_ITEM_INDEX) }
        }
        shareButtonContainer.setOnClickListener { shareButton.performClick() }

        // Sharing is offered only when the context locale equals Locale.GERMAN; for any other
        // locale the whole share entry is removed from the layout.
        if (InternationalizationManager.getLocaleFromContext(shareButtonContainer.context) != Locale.GERMAN) shareButtonContainer.visibility = View.GONE
    }

    // If registerObserver throws IllegalStateException, every observer is dropped and obs is
    // registered again, so obs is always registered afterwards.
    private fun registerVideoItemInteractionObserver(obs: AVideoItemInteractionObserver) {
        try {
            mVideoObservable.registerObserver(obs)
        } catch (e: IllegalStateException) {
            mVideoObservable.unregisterAll()
            mVideoObservable.registerObserver(obs)
        }
    }

    // A failure to unregister, for example when obs was never registered, is only logged with its
    // stack trace.
    private fun unregisterVideoItemInteractionObserver(obs: AVideoItemInteractionObserver) {
        try {
            mVideoObservable.unregisterObserver(obs)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

    }

    // Chooses between a teacher picture and a text label. With no teachers it shows the label and
    // stops. Otherwise it shows a picture only if exactly one filter teacher has an id among the
    // video's teachers and that teacher has a non-blank image URL. Example: video teachers A and
    // B, with only A in filterTeachers, give one match, so A's picture loads after the label was
    // shown first.
    private fun updateTeachersUI(videoVO: FirestoreVideoVO?) {
        // Local references only for this method
        val teacherPicture = view?.findViewById<ImageView>(R.id.teacherImageView)
        val teacherLabel = view?.findViewById<TextView>(R.id.teacherLabel)
        val teacherValue = view?.findViewById<TextView>(R.id.teacherValue)
        val teacherImageShimmerLayout = view?.findViewById<ShimmerFrameLayout>(R.id.teacherImageShimmerLayout)

        // Stops when the view or the label is gone, for instance when the teacher task finishes
        // after the view was destroyed.
        teacherLabel?.context ?: return

        val videoTeachers = videoVO?.teachers.orEmpty()

        var match = false
        // Several teachers show the label first; the matching below can still switch to a picture
        // if just one of them is in the filter list.
        if (videoTeachers.isEmpty() || videoTeachers.size > 1) {
            stopShimmer(teacherImageShimmerLayout)
            showLabelHidePicture(teacherPicture, teacherLabel, teacherValue)
            // Returning here also leaves teacherValue's text unset for videos without teachers.
            if (videoTeachers.isEmpty()) return
        }

        val videoTeacherIds = videoTeachers.map { it.id }

        // If there is exactly one match, show it
        filterTeachers?.filter { videoTeacherIds.contains(it.id) }?.let {
            // A null filterTeachers skips this block and leaves match false; two or more matches
            // make singleOrNull return null, with the same result.
            it.singleOrNull()?.apply {
                // Code inside this block is executed if there is exactly one match
                match = true
                // The picture and its shimmer stay as they are until Picasso reports back; the
                // callback then stops the shimmer and shows either the picture or the label.
                if (image_url?.isNotBlank() == true) {
                    Picasso.get()
                        .load(image_url)
                        .placeholder(R.drawable.rounded_light_grey_backgound)
                        .transform(CircleTransformation())
                        .into(teacherPicture, object : Callback {
                            override fun onSuccess() {
                                stopShimmer(teacherImageShimmerLayout)
                                showPictureHideLabel(teacherPicture, teacherLabel, teacherValue)
                            }

                            override fun onError(e: Exception) {
                                stopShimmer(teacherImageShimmerLayout)
                                showLabelHidePicture(teacherPicture, teacherLabel, teacherValue)
                            }
                        })
                } else {
                    stopShimmer(teacherImageShimmerLayout)
                    showLabelHidePicture(teacherPicture, teacherLabel, teacherValue)
                }
            }
        }

        // If no match in any way, fall back to show label
        if (!match) {
            stopShimmer(teacherImageShimmerLayout)
            showLabelHidePicture(teacherPicture, teacherLabel, teacherValue)
        }

        // The full teacher text is set on every path that gets this far, whether the picture or
        // the label is shown.
        teacherValue?.text = videoVO?.allTeacherString
    }

    // Hides the picture together with its parent container and removes teacherValue's bottom
    // margin; the cast requires teacherValue to sit in a ConstraintLayout.
    private fun showLabelHidePicture(
        teacherPicture: ImageView?,
        teacherLabel: TextView?,
        teacherValue: TextView?
    ) {
        teacherPicture?.visibility = View.GONE
        (teacherPicture?.parent as? View)?.visibility = View.GONE
        teacherLabel?.visibility = View.VISIBLE
        teacherValue?.apply {
            val params = layoutParams as ConstraintLayout.LayoutParams
            params.bottomMargin = 0
            // Assigning the params back makes the view apply the changed margin.
            layoutParams = params
        }
    }

    // Does the reverse of showLabelHidePicture and gives teacherValue a bottom margin from
    // video_details_item_teacher_image_bottom_padding.
    private fun showPictureHideLabel(teacherPicture: ImageView?,
                                     teacherLabel: TextView?, teacherValue: TextView?
    ) {
        // This runs from the Picasso callback, which can arrive after the fragment was removed; in
        // that case nothing is changed.
        if (!isAdded) return

        teacherPicture?.visibility = View.VISIBLE
        (teacherPicture?.parent as? View)?.visibility = View.VISIBLE
        teacherLabel?.visibility = View.GONE
        val paddingPixel = context?.resources?.getDimension(R.dimen.video_details_item_teacher_image_bottom_padding)
        teacherValue?.apply {
            val params = layoutParams as ConstraintLayout.LayoutParams
            // getDimension returns a float in pixels, which is truncated here; for example, 12.75
            // becomes 12, and a missing context gives 0.
            params.bottomMargin = paddingPixel?.toInt() ?: 0
            layoutParams = params
        }

    }

    private fun startShimmer(shimmerLayout: ShimmerFrameLayout?) {
        shimmerLayout?.let {
            it.showShimmer(true)
            it.startShimmer()
        }
    }

    // The stop runs in a later main-thread dispatch even when delayInMs is 0, because
    // Dispatchers.Main queues the launched coroutine; the scope is not tied to the fragment, so
    // the launch is not cancelled along with it.
    private fun stopShimmer(shimmerLayout: ShimmerFrameLayout?, delayInMs: Long = 0) {
        CoroutineScope(Dispatchers.Main).launch(Dispatchers.Main) {
            delay(delayInMs)
            shimmerLayout?.let {
                it.clearAnimation()
                it.stopShimmer()
                it.hideShimmer()
            }
        }
    }

    // Accessories show only when their text is non-blank and the locale equals Locale.GERMAN;
    // otherwise both the label and the value are removed from the layout.
    private fun handleAccessories(
        accessoriesLabel: TextView,
        accessoriesValue: TextView,
        videoVO: FirestoreVideoVO?
    ) {
        accessoriesLabel.context.let { context ->

            if (!videoVO?.accessoriesString.isNullOrBlank()
                &&
                InternationalizationManager.getLocaleFromContext(context) == Locale.GERMAN) {

                accessoriesValue.text = videoVO?.accessoriesString

                accessoriesLabel.visibility = View.VISIBLE
                accessoriesValue.visibility = View.VISIBLE
            }
            else {
                accessoriesLabel.visibility = View.GONE
                accessoriesValue.visibility = View.GONE
            }
        }
    }

    private fun handleImage(videoImage: ImageView, videoVO: FirestoreVideoVO?) =
        videoImage.loadRectImage(videoVO?.imageUrl)

    // accepts view and nullable data
    private fun handleRatingView(ratingDisplayView: RatingDisplayView, videoVO: FirestoreVideoVO?) {
        // Ratings are shown only for Locale.GERMAN; the count and the rating may be null and are
        // passed to the view unchanged.
        if (InternationalizationManager.getLocaleFromContext(ratingDisplayView.context) == Locale.GERMAN) {
            ratingDisplayView.setCount(videoVO?.ratingCount)
            ratingDisplayView.setRating(videoVO?.rating)
            ratingDisplayView.visibility = View.VISIBLE
        } else {
            ratingDisplayView.visibility = View.GONE
        }
    }

    // A level list that is empty or contains -1 reads as the for-all text; otherwise the numbers
    // are joined with hyphens, so [1, 2, 3] becomes 1-2-3, and a null list leaves the text null.
    private fun handleLevel(itemView: TextView, videoVO: FirestoreVideoVO?) {
        itemView.text =
            videoVO?.levelNumbers.let { numbers ->
                if(numbers != null && (numbers.isEmpty() || numbers.contains(-1)))
                    itemView.context.getString(R.string.video_details_text_for_all_value)
                else numbers?.joinToString("-")
            }
    }

    // Effort is hidden outside Locale.GERMAN. An effort from 0 to 5 picks that index from
    // video_details_effort_value_texts, so 3 picks the fourth entry, and getOrNull gives null text
    // if the array is shorter. A null effort never matches the range, so the forced reads in that
    // branch always see a value, and null or out-of-range efforts show the for-all text.
    private fun handleEffort(
        itemEffortLabel: TextView,
        itemEffortText: TextView,
        videoVO: FirestoreVideoVO?
    ) =
        itemEffortLabel.context.let { context ->
            if (InternationalizationManager.getLocaleFromContext(context) != Locale.GERMAN) {
                itemEffortLabel.visibility = View.GONE
                itemEffortText.visibility = View.GONE
            } else {
                itemEffortLabel.visibility = View.VISIBLE
                itemEffortText.visibility = View.VISIBLE
                itemEffortText.text =
                    when (videoVO?.effort) {
                        in 0..5 -> context.resources.getStringArray(R.array.video_details_effort_value_texts)
                            .getOrNull(videoVO!!.effort!!)
                        else -> context.getString(R.string.video_details_text_for_all_value)
                    }
            }
        }

    /**
    Appends a colon to every TextView below the given view whose resource entry name ends with "label".
     */
    private fun appendColonToLabelViews(rootView: View) {
        // Access the resources
        val resources = rootView.resources ?: return
        // Function to be called recursively
        fun processView(view: View) {
            if (view is TextView) {
                // Get the resource entry name
                val resourceName = try {
                    // getResourceEntryName throws for views without a resource id, such as
                    // View.NO_ID, so those views get a null name and are skipped.
                    resources.getResourceEntryName(view.id)
                } catch (e: Exception) {
                    null
                }
                if (resourceName != null && resourceName.endsWith("label", ignoreCase = true)) {
                    // The colon is appended to whatever text is already there, so running this
                    // twice on the same views gives two colons.
                    view.text = view.text.toString() + ":"
                }
            }

            // Children are visited depth first, so nested layouts anywhere below rootView are
            // covered too.
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    processView(child)
                }
            }
        }
        // Start the recursive processing from the root view
        processView(rootView)
    }


    // Progress view callbacks act only once videoVO is known, and each goes through the matching
    // click method to the observable.
    override fun onPauseDownload() {
        videoVO?.let { onPauseDownloadClick(it) }
    }

    override fun onResumeDownload() {
        videoVO?.let { onResumeDownloadClick(it) }
    }

    override fun onRetryDownload() {
        videoVO?.let { onRetryDownloadClick(it) }
    }

    // The passed video is not used; the notify call carries the fragment's own videoVO at position
    // 0.
    override fun onPlayButtonClick(
        videoVO: FirestoreVideoVO,
        userProgramVO: UserProgramVO?,
        userProgramUnitIndex: Int?,
        programmeUnitId: Int?,
        programmeUserUnitId: Int?
    ) {
        onPlayVideo(DEFAULT_VIDEO_ITEM_INDEX, userProgramVO, userProgramUnitIndex, programmeUnitId, programmeUserUnitId)
    }

    // Like the play handler, these ignore their argument and forward with
    // DEFAULT_VIDEO_ITEM_INDEX.
    override fun onFavoriteButtonClick(videoVO: FirestoreVideoVO) {
        onHandleFavoriteOrBookmark(DEFAULT_VIDEO_ITEM_INDEX)
    }
    override fun onDownloadButtonClick(videoVO: FirestoreVideoVO) {
        onStartDownload(DEFAULT_VIDEO_ITEM_INDEX)
    }
    override fun onDeleteButtonClick(videoVO: FirestoreVideoVO) {
        onDeleteDownload(DEFAULT_VIDEO_ITEM_INDEX)
    }

    override fun onInfoButtonClick(videoVO: FirestoreVideoVO) {
        onShowInformation(DEFAULT_VIDEO_ITEM_INDEX)
    }

    override fun onShareButtonClick(videoVO: FirestoreVideoVO) {
        onShare(DEFAULT_VIDEO_ITEM_INDEX)
    }

    override fun onPauseDownloadClick(videoVO: FirestoreVideoVO) {
        onPauseDownload(DEFAULT_VIDEO_ITEM_INDEX)
    }
    override fun onResumeDownloadClick(videoVO: FirestoreVideoVO) {
        onResumeDownload(DEFAULT_VIDEO_ITEM_INDEX)
    }
    // A retry reaches the observers as a failed-download notification.
    override fun onRetryDownloadClick(videoVO: FirestoreVideoVO) {
        onFailedDownload(DEFAULT_VIDEO_ITEM_INDEX)
    }

    // Content view click events. Inform observers
    override fun onPlayVideo(
        adapterPosition: Int,
        userProgramVO: UserProgramVO?,
        userProgramUnitIndex: Int?,
        programmeUnitId: Int?,
        programmeUserUnitId: Int?
    ) =
        mVideoObservable.notifyPlay(adapterPosition, videoVO, userProgramVO, userProgramUnitIndex, programmeUnitId, programmeUserUnitId)

    // Each notify call passes the fragment's current videoVO, which is still null while an id
    // lookup is running.
    override fun onStartDownload(adapterPosition: Int) =
        mVideoObservable.notifyStartDownload(adapterPosition, videoVO)

    override fun onDeleteDownload(adapterPosition: Int) =
        mVideoObservable.notifyDeleteDownload(adapterPosition, videoVO)


    override fun onPauseDownload(adapterPosition: Int) =
        mVideoObservable.notifyPauseDownload(adapterPosition, videoVO)

    override fun onResumeDownload(adapterPosition: Int) =
        mVideoObservable.notifyResumeDownload(adapterPosition, videoVO)

    override fun onFailedDownload(adapterPosition: Int) =
        mVideoObservable.notifyFailedDownload(adapterPosition, videoVO)

    override fun onHandleFavoriteOrBookmark(adapterPosition: Int) =
        mVideoObservable.notifyHandleFavoriteOrBookmark(adapterPosition, videoVO)

    override fun onShowInformation(
        adapterPosition: Int,
        userProgramVO: UserProgramVO?,
        userProgramUnitIndex: Int?,
        programmeUnitId: Int?,
        programmeUserUnitId: Int?
    ) =
        mVideoObservable.notifyShowInformation(adapterPosition, videoVO, userProgramVO, userProgramUnitIndex, programmeUnitId, programmeUserUnitId)

    override fun onShare(adapterPosition: Int) =
        mVideoObservable.notifyOnShare(adapterPosition, videoVO)


    // Unregister the observer when the bottom sheet gets dismissed.
    override fun onDismiss(dialog: DialogInterface) {
        (mVideoInteractionHandler as? AVideoItemInteractionObserver)?.let { unregisterVideoItemInteractionObserver(it) }
        super.onDismiss(dialog)
    }

    /*
    Updates the download state of the bottom sheet
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadsModelEvent(dowlnoadsModelEvent: DownloadsModel.DownloadsModelEvent) {
        // An event without a type is ignored. Only batch status updates are handled, and they
        // re-read the state from videoVO rather than from the event.
        when (dowlnoadsModelEvent.type ?: return) {
            DownloadsModel.DownloadsModelEvent.Type.UPDATE_BY_DOWNLOAD_BATCH_STATUS -> {
                // Local references for download-related UI elements
                val downloadButton = view?.findViewById<ImageButton>(R.id.downloadButton)
                val downloadProgressView = view?.findViewById<DownloadProgressView>(R.id.downloadProgressView)

                downloadProgressView?.setVideoDownload(videoVO?.downloadedVersion()?.downloadStatus)
                downloadButton?.isSelected = videoVO?.hasDownloadedVersion() ?: false
            }
            else -> {
            }
        }
    }

    /*
    Updates the favorite button when the favorites change
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFavoritesUpdated(favoritesListChangedEvent: FavoritesListChangedEvent) {
        // The event's content is not read; the button is recomputed from videoVO's favourite and
        // bookmark flags, by the same rule as in updateUiExcludingTeachers.
        val favButton = view?.findViewById<ImageButton>(R.id.favButton)
        favButton?.let { button ->
            button.isSelected = (videoVO?.isFavorite == true) || (videoVO?.isBookmarked == true)
        }
    }

    override fun onResume() {
        super.onResume()
        // EventBus throws when the same subscriber registers twice, so registration is checked
        // first; the subscriber methods therefore receive events only while the sheet is resumed.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onPause() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onPause()
    }

    private fun handleSpecificUse(specificUseLabel: TextView, specificUseValue: TextView, videoVO: FirestoreVideoVO?) {
    }
}
