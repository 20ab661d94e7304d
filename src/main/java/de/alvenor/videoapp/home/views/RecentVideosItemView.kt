/*
 * Shows a scrollable detail card for one video, filled either from a FirestoreVideoVO passed in or
 * from one fetched by id through VideoDetailViewModel. Construction inflates the layout and
 * registers the view with EventBus. After that, init() must be called to supply the activity and
 * view model. It builds the main UI, then fills the teacher row once the teacher list from
 * FirestoreTeacherService arrives. Taps on play, favorite, download, share and the download
 * progress view all end in VideoItemInteractionObservable at position 0, which forwards them to a
 * VideoItemInteractionHandler registered while the UI is built. EventBus events refresh the
 * download and favorite state, and onDismiss() unregisters from both the bus and the observable.
 */
package de.alvenor.videoapp.home.views

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.facebook.shimmer.ShimmerFrameLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import de.telbenor.text.TextHelper
import de.alvenor.videoapp.R
import de.alvenor.videoapp.downloads.models.DownloadsModel
import de.alvenor.videoapp.global.events.FavoritesListChangedEvent
import de.alvenor.videoapp.global.extensions.loadRectImage
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.picasso.transformations.CircleTransformation
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterCategoryTeacher
import de.alvenor.videoapp.global.searchFilters.views.ExpandableLayout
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
import org.koin.java.KoinJavaComponent

/**
 * Implements the listener interfaces of DownloadProgressView, LightVideoItemView and
 * BaseVideoListItemHolder so it can be their callback target; each callback ends in a notify call
 * on mVideoObservable.
 */
class RecentVideosItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ScrollView(context, attrs, defStyleAttr),
    DownloadProgressView.OnClickListener,
    LightVideoItemView.OnClickListener,
    BaseVideoListItemHolder.VideoListItemClickListener {

    /**
     * Injected lazily through Koin, so the service is resolved only on the first access of
     * firestoreTeacherService.
     */
    private val firestoreTeacherServiceLazy: Lazy<IFirestoreTeacherService> = KoinJavaComponent.inject(IFirestoreTeacherService::class.java)
    /**
     * Each access casts the injected interface to the concrete FirestoreTeacherService; the cast
     * throws ClassCastException if Koin binds another implementation.
     */
    private val firestoreTeacherService: FirestoreTeacherService get() = firestoreTeacherServiceLazy.value as FirestoreTeacherService

    /**
     * lateinit, set only in init() before any UI update that reads it, such as handleAccessories.
     */
    private lateinit var viewModel: VideoDetailViewModel
    private var videoId: String? = null
    /**
     * The video shown. It is null until init() gets one directly or the lookup by id succeeds, and
     * every notify call passes its current value, null included.
     */
    private var videoVO: FirestoreVideoVO? = null
    private lateinit var activity: Activity
    private var breadcrumb: ArrayList<String>? = null
    /**
     * Teacher list from FirestoreTeacherService; while it is null, updateTeachersUi falls back to
     * the text label.
     */
    private var filterTeachers: List<FilterCategoryTeacher>? = null
    /**
     * Kept so onDismiss can unregister the handler built by the latest updateUiExcludingTeachers
     * call.
     */
    private var mVideoInteractionHandler: VideoItemInteractionHandler? = null
    private lateinit var mVideoObservable: VideoItemInteractionObservable

    /**
     * Runs after the superclass constructor. It inflates the layout into this view and registers
     * for EventBus, skipping registration if already registered. It also creates the observable,
     * so the observable exists before init() or onDismiss() is called.
     */
    init {
        ScrollView.inflate(context, R.layout.fragment_video_info_new_videos, this)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        mVideoObservable = VideoItemInteractionObservable()
    }

    /**
     * Must be called after construction and before any click is handled, since activity and
     * viewModel are lateinit and are read by the UI setup and the click handlers.
     */
    fun init(
        activity: Activity,
        breadcrumb: ArrayList<String>?,
        viewModel: VideoDetailViewModel,
        videoId: String?,
        videoVO: FirestoreVideoVO?
    ) {
        this.activity = activity
        this.breadcrumb = breadcrumb
        this.viewModel = viewModel

        hideCloseButton()

        // With a VO, the UI is filled at once and the id is not stored. With only an id, the UI
        // waits for the lookup. With neither, videoVO keeps its previous value and only the
        // teacher fetch below runs.
        if(videoVO == null){
            if(videoId != null){
                this.videoId = videoId
                // getVideoForId may return null, in which case no callback is attached and the
                // main UI is not filled. On success, both the main UI and the teacher row are
                // refreshed from the result.
                viewModel.getVideoForId(activity, videoId)?.onSuccess { task ->
                    this.videoVO = task.result
                    updateUiExcludingTeachers()
                    updateTeachersUi(this.videoVO)
                }
            }
        }else{
            this.videoVO = videoVO
            updateUiExcludingTeachers()
        }

        // The teacher list is fetched on every init, and post queues the UI update on this view's
        // message queue. It is given the current videoVO, so when only an id was passed the
        // teacher row is updated again once the video has loaded.
        firestoreTeacherService
                .teachers
                .continueWith { task ->
                    filterTeachers = task.result
                    post {
                        updateTeachersUi(this.videoVO)
                    }
                }
    }

    private fun hideCloseButton() {
        findViewById<ImageButton>(R.id.closeButton)?.visibility = View.GONE
    }

    /**
     * Rebuilds every non-teacher part of the card from videoVO, looking the views up again on each
     * call and then setting texts, selection states, listeners and visibility.
     */
    private fun updateUiExcludingTeachers() {
        val bodyContainer = findViewById<ConstraintLayout>(R.id.bodyContainer)
        val nestedScrollView = findViewById<NestedScrollView>(R.id.nestedScrollView)

        val videoTitle = findViewById<TextView>(R.id.videoTitle)
        val playButton = findViewById<ImageButton>(R.id.playButton)
        val videoImage = findViewById<ImageView>(R.id.videoImage)
        val levelValue = findViewById<TextView>(R.id.levelValue)

        val durationValue = findViewById<TextView>(R.id.durationValue)

        val styleValue = findViewById<TextView>(R.id.styleValue)

        val effortLabel = findViewById<TextView>(R.id.effortLabel)
        val effortValue = findViewById<TextView>(R.id.effortValue)

        val accessoriesLabel = findViewById<TextView>(R.id.accessoriesLabel)
        val accessoriesValue = findViewById<TextView>(R.id.accessoriesValue)

        val ratingDisplayView = findViewById<RatingDisplayView>(R.id.ratingDisplayView)

        val descriptionTextView = findViewById<TextView>(R.id.descriptionTextView)

        val favButton = findViewById<ImageButton>(R.id.favButton)
        val downloadButton = findViewById<ImageButton>(R.id.downloadButton)
        val shareButton = findViewById<ImageButton>(R.id.shareButton)
        val favButtonContainer = findViewById<LinearLayout>(R.id.favButtonContainer)
        val downloadButtonContainer = findViewById<LinearLayout>(R.id.downloadButtonContainer)
        val shareButtonContainer = findViewById<LinearLayout>(R.id.shareButtonContainer)
        val downloadProgressView = findViewById<DownloadProgressView>(R.id.downloadProgressView)

        val specificUseLabel = findViewById<TextView>(R.id.specificUseLabel)
        val specificUseValue = findViewById<TextView>(R.id.specificUseValue)

        val teacherImageShimmerLayout = findViewById<ShimmerFrameLayout>(R.id.teacherImageShimmerLayout)
        val expandingTextSwitcher = findViewById<TextSwitcher>(R.id.tv_expanding_text_switcher)
        val expandableLayout = findViewById<ExpandableLayout>(R.id.expandable_layout)
        val expandinControllerContainer = findViewById<LinearLayout>(R.id.expanding_controller_container)
        val arrowIv = findViewById<ImageView>(R.id.iv_arrow)


        videoTitle.text = videoVO?.title

        // The teacher image keeps shimmering until updateTeachersUi stops it on one of its paths.
        startShimmer(teacherImageShimmerLayout)

        downloadButton.isSelected = videoVO?.hasDownloadedVersion() ?: false
        // Selected for either a favorite or a bookmark, the same rule onFavoritesUpdated applies.
        favButton.isSelected = videoVO?.isFavorite == true || videoVO?.isBookmarked == true

        // Built on each call from the activity and breadcrumb stored by init(), and stored so
        // onDismiss can unregister the latest one.
        this.mVideoInteractionHandler =  VideoItemInteractionHandler(this.activity, this.breadcrumb)
        registerVideoItemInteractionObserver(this.mVideoInteractionHandler as AVideoItemInteractionObserver)

        downloadProgressView.listener = this
        // downloadStatus is null when there is no video or no downloaded version, and it is passed
        // on as is.
        val downloadStatus = videoVO?.downloadedVersion()?.downloadStatus
        downloadProgressView.setVideoDownload(downloadStatus)

        downloadProgressView.setPlayButton(playButton)

        durationValue.text = videoVO?.durationString
        styleValue.text = videoVO?.allStyles

        // Walks the whole bodyContainer tree and appends a colon to each TextView whose id name
        // ends in "label".
        appendColonToLabelViews(bodyContainer)

        handleRatingView(ratingDisplayView, videoVO)
        handleImage(videoImage, videoVO)
        handleLevel(levelValue, videoVO)
        handleAccessories(accessoriesLabel, accessoriesValue, videoVO)
        handleSpecificUse(specificUseLabel, specificUseValue, videoVO)
        handleEffort(effortLabel, effortValue, videoVO)

        handleClickListeners(
            playButton,
            videoImage,
            favButton,
            favButtonContainer,
            downloadButton,
            downloadButtonContainer,
            shareButton,
            shareButtonContainer
        )

        handleExpandableContent(expandableLayout, expandinControllerContainer, expandingTextSwitcher, nestedScrollView, arrowIv)

        // Bullet sizes are passed to the HTML formatter in pixels. The formatted text is trimmed,
        // and a null description leaves the text view empty.
        val bulletpointRadius = resources.getDimensionPixelSize(R.dimen.bulletpoint_radius)
        val bulletpointGap = resources.getDimensionPixelSize(R.dimen.bulletpoint_gap)
        descriptionTextView.text =
            videoVO?.description?.let { TextHelper.getFormattedTextFromHtml(descriptionTextView.context, it, bulletpointRadius, bulletpointGap)?.trim() }
    }

    private fun handleExpandableContent(
        expandableLayout: ExpandableLayout,
        expandinControllerContainer: LinearLayout,
        expandingTextSwitcher: TextSwitcher,
        nestedScrollView: NestedScrollView,
        arrowIv: ImageView
    ) {
        expandableLayout.setInterpolator(FastOutSlowInInterpolator())
        // The details section starts collapsed each time the UI is built.
        expandableLayout.collapse(false)
        expandinControllerContainer.setOnClickListener {

            // The target angle is chosen from isExpanded before the toggle below: 180 degrees when
            // about to expand, 0 when about to collapse. The arrow animates from its current angle
            // over 150 ms.
            val objectAnimator = ObjectAnimator.ofFloat(
                arrowIv,
                "rotation",
                arrowIv.rotation,
                if (!expandableLayout.isExpanded) {
                    180f
                } else {
                    0f
                }
            )
            objectAnimator.duration = 150
            objectAnimator.start()

            // The switcher text and its slide direction follow the state being switched to: "show
            // details" after collapsing, "hide details" after expanding.
            if (expandableLayout.isExpanded) {
                expandableLayout.collapse()
                expandingTextSwitcher.setText(activity.getString(R.string.text_show_video_details))
                expandingTextSwitcher.setInAnimation(expandingTextSwitcher.context, R.anim.enter_from_top)
                expandingTextSwitcher.setOutAnimation(expandingTextSwitcher.context, R.anim.exit_to_bottom)
            } else {
                expandableLayout.expand()
                expandingTextSwitcher.setText(activity.getString(R.string.text_hide_video_details))
                expandingTextSwitcher.setInAnimation(expandingTextSwitcher.context, R.anim.enter_from_bottom)
                expandingTextSwitcher.setOutAnimation(expandingTextSwitcher.context, R.anim.exit_to_top)
            }

            ViewUtils.adjustTextSwitcherWidth(expandingTextSwitcher)

            nestedScrollView.isSmoothScrollingEnabled = true
            // The scroll is posted so it runs after the expand or collapse has been started. It
            // moves toward y = 1000 pixels, and smoothScrollTo limits that to the scrollable
            // range.
            nestedScrollView.post(Runnable { nestedScrollView.smoothScrollTo(0, 1000) })
        }
    }

    private fun handleClickListeners(
        playButton: ImageButton,
        videoImage: ImageView,
        favButton: ImageButton,
        favButtonContainer: LinearLayout,
        downloadButton: ImageButton,
        downloadButtonContainer: LinearLayout,
        shareButton: ImageButton,
        shareButtonContainer: LinearLayout
    ) {
        // Haptic feedback fires first, then the action is posted to the view's queue so the click
        // returns before the handler runs. Position 0 is passed because this view holds a single
        // video.
        playButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            it.post {
                onPlayVideo(0)
            }
        }
        // Tapping the image or a button's container reuses that button's own click path through
        // performClick, haptic feedback included.
        videoImage.setOnClickListener {
            playButton.performClick()
        }
        favButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            it.post {
                onHandleFavoriteOrBookmark(0)
            }
        }
        favButtonContainer.setOnClickListener {
            favButton.performClick()
        }
        downloadButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            it.post {
                onStartDownload(0)
            }
        }
        downloadButtonContainer.setOnClickListener {
            downloadButton.performClick()
        }
        shareButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            it.post {
                onShare(0)
            }
        }
        shareButtonContainer.setOnClickListener {
            shareButton.performClick()
        }
        // Share stays visible only when the locale from InternationalizationManager equals
        // Locale.GERMAN; rating and effort use the same check.
        if (InternationalizationManager.getLocaleFromContext(shareButtonContainer.context) != Locale.GERMAN) {
            shareButtonContainer.visibility = View.GONE
        }
    }

    /**
     * If registering throws IllegalStateException, every observer is removed and this one is
     * registered again, so the observable then holds only this observer.
     */
    private fun registerVideoItemInteractionObserver(observer: AVideoItemInteractionObserver) {
        try {
            mVideoObservable.registerObserver(observer)
        } catch (exception: IllegalStateException) {
            mVideoObservable.unregisterAll()
            mVideoObservable.registerObserver(observer)
        }
    }

    /**
     * An IllegalStateException is printed and swallowed, so onDismiss still finishes.
     */
    private fun unregisterVideoItemInteractionObserver(observer: AVideoItemInteractionObserver) {
        try {
            mVideoObservable.unregisterObserver(observer)
        } catch (exception: IllegalStateException) {
            exception.printStackTrace()
        }
    }

    /**
     * Chooses between a teacher picture and a text label. No teachers: the label is shown and the
     * method returns. Two teachers: the label is shown first, and the picture replaces it only if
     * exactly one of them is found in filterTeachers. One teacher with a matching entry that has
     * an image_url: Picasso loads it and its callback picks picture or label.
     */
    private fun updateTeachersUi(video: FirestoreVideoVO?) {
        val teacherPicture = findViewById<ImageView>(R.id.teacherImageView)
        val teacherLabel = findViewById<TextView>(R.id.teacherLabel)
        val teacherValue = findViewById<TextView>(R.id.teacherValue)
        val teacherImageShimmerLayout = findViewById<ShimmerFrameLayout>(R.id.teacherImageShimmerLayout)

        // Stops when the teacher label view is not found in this view.
        if (teacherLabel?.context == null) {
            return
        }

        val teachers = video?.teachers

        if (teachers.isNullOrEmpty() || teachers.size > 1) {
            stopShimmer(teacherImageShimmerLayout)
            showLabelHidePicture(teacherPicture, teacherLabel, teacherValue)
            if (teachers.isNullOrEmpty()) {
                return
            }
        }

        // teachers is non-null and non-empty here, because the empty case returned above.
        val teacherIds = teachers.map { it.id }
        // Null while the teacher list has not arrived. Then the size check fails and the else
        // branch shows the label; init() calls this again once the list arrives.
        val teacherCategories = filterTeachers?.filter { teacherIds.contains(it.id) }

        if (teacherCategories?.size == 1) {
            val teacher = teacherCategories.first()
            if (teacher.image_url.isNullOrBlank()) {
                stopShimmer(teacherImageShimmerLayout)
                showLabelHidePicture(teacherPicture, teacherLabel, teacherValue)
            } else {
                // Loads the image as a circle over a grey placeholder. The shimmer stops either
                // way, and the picture replaces the label only on success.
                Picasso.get().load(teacher.image_url)
                    .placeholder(R.drawable.rounded_light_grey_backgound)
                    .transform(CircleTransformation())
                    .into(teacherPicture, object : Callback {
                        override fun onSuccess() {
                            stopShimmer(teacherImageShimmerLayout)
                            showPictureHideLabel(teacherPicture, teacherLabel, teacherValue)
                        }

                        override fun onError(e: Exception?) {
                            stopShimmer(teacherImageShimmerLayout)
                            showLabelHidePicture(teacherPicture, teacherLabel, teacherValue)
                        }
                    })
            }
        } else {
            stopShimmer(teacherImageShimmerLayout)
            showLabelHidePicture(teacherPicture, teacherLabel, teacherValue)
        }
        // Runs on every path that gets here, before Picasso's callback has fired.
        teacherValue?.text = video?.allTeacherString
    }

    /**
     * Hides the picture and its parent container, shows the label and sets the value's bottom
     * margin to 0. The layout params are assigned back so the margin change takes effect.
     */
    private fun showLabelHidePicture(teacherPicture: ImageView?, teacherLabel: TextView?, teacherValue: TextView?) {
        teacherPicture?.visibility = View.GONE
        (teacherPicture?.parent as? View)?.visibility = View.GONE
        teacherLabel?.visibility = View.VISIBLE
        if (teacherValue != null) {
            (teacherValue.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin = 0
                teacherValue.layoutParams = this
            }
        }
    }

    private fun showPictureHideLabel(teacherPicture: ImageView?, teacherLabel: TextView?, teacherValue: TextView?) {
        // Picasso's callback can arrive after the view has left the window; in that case nothing
        // changes.
        if (!isAttachedToWindow) {
            return
        }

        teacherPicture?.visibility = View.VISIBLE
        (teacherPicture?.parent as? View)?.visibility = View.VISIBLE

        teacherLabel?.visibility = View.GONE
        // The bottom margin comes from a dimension resource, truncated to whole pixels, or 0 if it
        // cannot be read.
        val dimen: Float? = context?.resources?.getDimension(R.dimen.video_details_item_teacher_image_bottom_padding)
        if (teacherValue != null) {
            (teacherValue.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin = dimen?.toInt() ?: 0
                teacherValue.layoutParams = this
            }
        }
    }

    private fun startShimmer(
        shimmerLayout: ShimmerFrameLayout?
    ) {
        shimmerLayout?.apply {
            showShimmer(true)
            startShimmer()
        }
    }

    /**
     * Each call launches a coroutine on Dispatchers.Main, so the work runs after the current
     * main-thread work. It waits delay milliseconds (0 by default), then stops and hides the
     * shimmer.
     */
    private fun stopShimmer(
        shimmerLayout: ShimmerFrameLayout?,
        delay: Long = 0
    ) {
        CoroutineScope(Dispatchers.Main).launch(Dispatchers.Main) {
            delay(delay)
            shimmerLayout?.apply {
                clearAnimation()
                stopShimmer()
                hideShimmer()
            }
        }
    }

    private fun handleAccessories(
        accessoriesLabel: TextView,
        accessoriesValue: TextView,
        video: FirestoreVideoVO?
    ) {
        // Label and value are shown or hidden together, and the value text is set only in the
        // branch that shows them.
        if(viewModel.shouldShowAccessories(accessoriesLabel.context, video)){
            accessoriesLabel.visibility = View.GONE
            accessoriesValue.visibility = View.GONE
        }else{
            accessoriesValue.text = video?.accessoriesString
            accessoriesLabel.visibility = View.VISIBLE
            accessoriesValue.visibility = View.VISIBLE
        }
    }

    private fun handleImage(imageView: ImageView, video: FirestoreVideoVO?) {
        imageView.loadRectImage(video?.imageUrl)
    }

    private fun handleSpecificUse(
        specificUseLabel: TextView,
        specificUseValue: TextView,
        video: FirestoreVideoVO?
    ) {
    }

    /**
     * The rating appears only for the German locale; a null count or rating is passed to the view
     * as is.
     */
    private fun handleRatingView(
        ratingDisplayView: RatingDisplayView,
        video: FirestoreVideoVO?
    ) {
        if (InternationalizationManager.getLocaleFromContext(ratingDisplayView.context) != Locale.GERMAN) {
            ratingDisplayView.visibility = View.GONE
            return
        }
        ratingDisplayView.setCount(video?.ratingCount)
        ratingDisplayView.setRating(video?.rating)
        ratingDisplayView.visibility = View.VISIBLE
    }

    private fun handleLevel(levelTextView: TextView, video: FirestoreVideoVO?) {
        // Joins level numbers with hyphens, e.g. [1, 2, 3] → "1-2-3". An empty list or any -1
        // entry, e.g. [-1] or [2, -1], shows the for-all text instead. A null list leaves the text
        // null.
        var text = video?.levelNumbers?.joinToString("-")
        if(video?.levelNumbers?.isEmpty() == true || video?.levelNumbers?.contains(-1) == true){
            text = levelTextView.context.getString(R.string.video_details_text_for_all_value)
        }
        levelTextView.text = text
    }

    private fun handleEffort(
        effortLabel: TextView,
        effortValue: TextView,
        video: FirestoreVideoVO?
    ) {
        // Effort is shown only for the German locale; in other locales both views are hidden and
        // no text is set.
        if (InternationalizationManager.getLocaleFromContext(effortLabel.context) != Locale.GERMAN) {
            effortLabel.visibility = View.GONE
            effortValue.visibility = View.GONE
            return
        }
        effortLabel.visibility = View.VISIBLE
        effortValue.visibility = View.VISIBLE

        val effort = video?.effort
        // An effort from 0 to 5 indexes the effort string array, e.g. 3 → fourth entry, and
        // getOrNull gives null if the array is shorter. A null or out-of-range effort, such as 6
        // or -1, shows the for-all text.
        val text: String? = if (effort != null && effort in 0..5) {
            effortLabel.context.resources
                .getStringArray(R.array.video_details_effort_value_texts)
                .getOrNull(effort)
        } else {
            effortLabel.context.getString(R.string.video_details_text_for_all_value)
        }

        effortValue.text = text
    }

    private fun appendColonToLabelViews(rootView: View) {
        val resources = rootView.resources ?: return
        processView(resources, rootView)
    }

    /**
     * Depth-first walk over the tree. A TextView whose id entry name ends with "label", in any
     * case (e.g. levelLabel), gets ":" appended to its current text. For views without a resource
     * id, getResourceEntryName throws; the exception is caught and treated as no name.
     */
    private fun processView(resources: Resources, view: View) {
        if (view is TextView) {
            val viewId = try { resources.getResourceEntryName(view.id) } catch (e: Exception) { null }
            if (viewId?.endsWith("label", ignoreCase = true) == true) {
                view.text = "${view.text}:"
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                processView(resources, child)
            }
        }
    }

    /**
     * DownloadProgressView callbacks do nothing without a video. Otherwise each goes through the
     * matching *Click method, then the position-based method, then the observable, e.g.
     * onRetryDownload → onRetryDownloadClick → onFailedDownload(0) → notifyFailedDownload.
     */
    override fun onPauseDownload() {
        this.videoVO?.let { onPauseDownloadClick(it) }
    }

    override fun onResumeDownload() {
        this.videoVO?.let { onResumeDownloadClick(it) }
    }

    override fun onRetryDownload() {
        this.videoVO?.let { onRetryDownloadClick(it) }
    }

    /**
     * The list-item callbacks ignore their videoVO argument and report this view's own videoVO at
     * position 0.
     */
    override fun onPlayButtonClick(
        videoVO: FirestoreVideoVO,
        userProgramVO: UserProgramVO?,
        userProgramUnitIndex: Int?,
        programmeUnitId: Int?,
        programmeUserUnitId: Int?
    ) {
        onPlayVideo(0, userProgramVO, userProgramUnitIndex, programmeUnitId, programmeUserUnitId)
    }

    override fun onFavoriteButtonClick(videoVO: FirestoreVideoVO) {
        onHandleFavoriteOrBookmark(0)
    }

    override fun onDownloadButtonClick(videoVO: FirestoreVideoVO) {
        onStartDownload(0)
    }

    override fun onDeleteButtonClick(videoVO: FirestoreVideoVO) {
        onDeleteDownload(0)
    }

    override fun onInfoButtonClick(videoVO: FirestoreVideoVO) {
        onShowInformation(0)
    }

    override fun onShareButtonClick(videoVO: FirestoreVideoVO) {
        onShare(0)
    }

    override fun onPauseDownloadClick(videoVO: FirestoreVideoVO) {
        onPauseDownload(0)
    }

    override fun onResumeDownloadClick(videoVO: FirestoreVideoVO) {
        onResumeDownload(0)
    }

    override fun onRetryDownloadClick(videoVO: FirestoreVideoVO) {
        onFailedDownload(0)
    }

    /**
     * Every notify method passes the field videoVO, which is still null if the click comes before
     * the video has loaded.
     */
    override fun onPlayVideo(
        adapterPosition: Int,
        userProgramVO: UserProgramVO?,
        userProgramUnitIndex: Int?,
        programmeUnitId: Int?,
        programmeUserUnitId: Int?
    ) {
        mVideoObservable.notifyPlay(
            adapterPosition,
            videoVO,
            userProgramVO,
            userProgramUnitIndex,
            programmeUnitId,
            programmeUserUnitId
        )
    }

    override fun onStartDownload(adapterPosition: Int) {
        mVideoObservable.notifyStartDownload(adapterPosition, videoVO)
    }

    override fun onDeleteDownload(adapterPosition: Int) {
        mVideoObservable.notifyDeleteDownload(adapterPosition, videoVO)
    }

    override fun onPauseDownload(adapterPosition: Int) {
        mVideoObservable.notifyPauseDownload(adapterPosition, videoVO)
    }

    override fun onResumeDownload(adapterPosition: Int) {
        mVideoObservable.notifyResumeDownload(adapterPosition, videoVO)
    }

    override fun onFailedDownload(adapterPosition: Int) {
        mVideoObservable.notifyFailedDownload(adapterPosition, videoVO)
    }

    override fun onHandleFavoriteOrBookmark(adapterPosition: Int) {
        mVideoObservable.notifyHandleFavoriteOrBookmark(adapterPosition, videoVO)
    }

    override fun onShowInformation(
        adapterPosition: Int,
        userProgramVO: UserProgramVO?,
        userProgramUnitIndex: Int?,
        programmeUnitId: Int?,
        programmeUserUnitId: Int?
    ) {
        mVideoObservable.notifyShowInformation(
            adapterPosition,
            videoVO,
            userProgramVO,
            userProgramUnitIndex,
            programmeUnitId,
            programmeUserUnitId
        )
    }

    override fun onShare(adapterPosition: Int) {
        mVideoObservable.notifyOnShare(adapterPosition, videoVO)
    }

    /**
     * Delivered on the main thread. Only batch-status updates are handled, and they re-read the
     * download status and selection from videoVO, not from the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadsModelEvent(event: DownloadsModel.DownloadsModelEvent) {
        if (event.type == null) {
            return
        }

        when (event.type) {
            DownloadsModel.DownloadsModelEvent.Type.UPDATE_BY_DOWNLOAD_BATCH_STATUS -> {
                val downloadButton = findViewById<ImageButton>(R.id.downloadButton)
                val downloadProgressView = findViewById<DownloadProgressView>(R.id.downloadProgressView)

                downloadProgressView?.apply {
                    val downloadStatus = videoVO?.downloadedVersion()?.downloadStatus
                    setVideoDownload(downloadStatus)
                }

                downloadButton.isSelected = videoVO?.hasDownloadedVersion() ?: false
            }
            else -> {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFavoritesUpdated(event: FavoritesListChangedEvent) {
        val favoViewButton = findViewById<ImageButton>(R.id.favButton)
        favoViewButton.isSelected = videoVO?.isFavorite == true || videoVO?.isBookmarked == true
    }

    /**
     * The owner must call this when the card goes away, since construction registered the view
     * with EventBus. It also unregisters the latest interaction handler, if one was built.
     */
    fun onDismiss() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        (mVideoInteractionHandler as? AVideoItemInteractionObserver)?.let {
            unregisterVideoItemInteractionObserver(it)
        }
    }
}
