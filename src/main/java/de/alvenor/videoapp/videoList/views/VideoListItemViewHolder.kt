/*
 * Binds one video to a list row. updateData stores the video and an optional program context,
 * fills the text, image, style or effort, level, download and favorite views, and then wires the
 * click handlers. Each click forwards this holder's absoluteAdapterPosition to the
 * VideoListItemClickListener set through setOnItemClickListener; until a listener is set, clicks
 * do nothing. DownloadProgressView reports pause, resume and retry through the no-argument
 * callbacks, which use the video stored by the last updateData. The locale decides whether the
 * shared effort/style label shows style names or the effort icon and caption.
 */
package de.alvenor.videoapp.videoList.views

import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.loadRectImage
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.global.views.DownloadProgressView
import de.alvenor.videoapp.global.views.LoadingDisplayView
import de.alvenor.videoapp.global.views.video.LightVideoItemView
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.userLists.helpers.UserListsTutorialHelper

import java.util.Locale

/**
 * screenView is used only as the string key passed to the bookmark tutorial.
 */
open class VideoListItemViewHolder(private val screenView: FirestoreCategoryVO.Type?, itemView: View) : BaseVideoListItemHolder(itemView), LightVideoItemView.OnClickListener, DownloadProgressView.OnClickListener {

    protected var clickListener: VideoListItemClickListener? = null
    private var videoVO: FirestoreVideoVO? = null
    private var userProgramVO: UserProgramVO? = null
    /**
     * Stays null with userProgramVO when the row is not part of a program; both are replaced on
     * every bind.
     */
    private var userProgramUnitIndex: Int? = null

    protected var downloadProgressView: DownloadProgressView = itemView.findViewById(R.id.downloadProgressView)
    protected var videoImage: ImageView = itemView.findViewById(R.id.videoImage)
    protected var newView: TextView = itemView.findViewById(R.id.newLabel)
    protected var titleTextView: TextView = itemView.findViewById(R.id.videoTitle)
    protected var teacherTextView: TextView = itemView.findViewById(R.id.teacherValue)
    protected var durationTextView: TextView = itemView.findViewById(R.id.durationValue)
    protected var levelTextView: TextView = itemView.findViewById(R.id.videoLevel)
    protected var effortOrStyleTextView: TextView = itemView.findViewById(R.id.videoEffortOrStyle)
    protected var effortImageView: ImageView = itemView.findViewById(R.id.effortImage)
    protected var downloadButton: ImageButton = itemView.findViewById(R.id.downloadButton)
    protected var downloadDeleteButton: AppCompatImageButton = itemView.findViewById(R.id.downloadDeleteButton)
    protected var favButton: AppCompatImageButton = itemView.findViewById(R.id.favButton)
    protected var contentBackgroundImage: View = itemView.findViewById(R.id.contentBackground)
    protected var rootView: View = itemView.findViewById(R.id.cv_root)
    // The checkbox container is hidden in this list
    protected var checkBox: CheckBox? = itemView.findViewById<CheckBox>(R.id.checkBox)?.also { (it.parent as? View)?.visibility = View.GONE }
    /**
     * Nullable because findViewById returns null when the inflated layout has no progress_bar, and
     * setLoading then does nothing.
     */
    protected var loadingView: LoadingDisplayView? = itemView.findViewById(R.id.progress_bar)

    fun setOnItemClickListener(clickListener: VideoListItemClickListener?) {
        this.clickListener = clickListener
    }

    /**
     * Rebinding a recycled holder overwrites every stored field, so the handlers always act on the
     * latest bound video.
     */
    fun updateData(videoVO: FirestoreVideoVO, userProgramVO: UserProgramVO? = null, userProgramUnitIndex: Int? = null) {
        this.videoVO = videoVO
        this.userProgramVO = userProgramVO
        this.userProgramUnitIndex = userProgramUnitIndex

        titleTextView.text = videoVO.title
        teacherTextView.text = videoVO.allTeacherString
        durationTextView.text = videoVO.getDurationText(durationTextView.context)

        handleImage(videoVO)
        handleStyles(videoVO)
        handleEffort(videoVO)
        handleLevel(videoVO)
        initCallbacks(videoVO)

        // The tag marks the first item on which the bookmark tutorial was already triggered
        if (absoluteAdapterPosition == 0 && itemView.tag != 0) {
            // Posting defers the tutorial to a later message-loop pass, after this bind returns.
            itemView.post { UserListsTutorialHelper.handleBookmarkListTutorial(screenView.toString(), favButton) }
            // Marking the view stops later binds of this same view at position 0 from starting the
            // tutorial again.
            itemView.tag = 0
        }

        downloadProgressView.videoDownload = videoVO.downloadedVersion()?.downloadStatus
        // Favorites and bookmarks share one selected state on the same button.
        favButton.isSelected = videoVO.isFavorite || videoVO.isBookmarked
        downloadButton.isSelected = videoVO.hasDownloadedVersion()
        newView.setVisible(videoVO.isNew)
    }

    private fun initCallbacks(videoVO: FirestoreVideoVO) {
        downloadProgressView.listener = this

        // The lambda captures this bind's videoVO, but it reads userProgramVO and
        // userProgramUnitIndex from the fields when the click happens.
        rootView.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // Posting runs the handler after the haptic call and the click dispatch have returned.
            it.post { onPlayButtonClick(videoVO, userProgramVO, userProgramUnitIndex, userProgramVO?.getProgramUnit(userProgramUnitIndex)?.id, userProgramVO?.programUserId) }
        }

        favButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            it.post { onFavoriteButtonClick(videoVO) }
        }

        downloadButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            it.post { onDownloadButtonClick(videoVO) }
        }

        downloadDeleteButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // Unlike the other buttons, delete runs the handler directly without posting.
            onDeleteButtonClick(videoVO)
        }
    }

    private fun handleImage(videoVO: FirestoreVideoVO) {
        videoImage.loadRectImage(videoVO.imageUrl, R.drawable.ic_user_list_item_placeholder, errorPlaceholder = R.drawable.ic_user_list_item_placeholder)
    }

    private fun handleStyles(videoVO: FirestoreVideoVO) {
        // For German the label is left to handleEffort, which runs after this in updateData and
        // overwrites the text with the effort caption.
        if (InternationalizationManager.getLocaleFromContext(effortImageView.context) == Locale.GERMAN) return
        effortOrStyleTextView.text = videoVO.allStyles
    }

    private fun handleLevel(videoVO: FirestoreVideoVO) {
        // For levelNumbers [1, 2] this gives "1-2".
        var videoLevels = videoVO.levelNumbers?.joinToString("-")
        // A null or empty list, or one containing -1, shows the "for all" text instead; [-1, 3]
        // therefore gives that text, not "-1-3".
        if (videoVO.levelNumbers == null || videoVO.levelNumbers?.size == 0 || videoVO.levelNumbers?.contains(-1) == true) {
            videoLevels = levelTextView.context.getString(R.string.text_video_item_for_all_value)
        }
        // The result reads as the level caption, a colon and then the levels, for example caption
        // + ": 1-2".
        levelTextView.text = levelTextView.context.getString(R.string.video_level_desc) + ": " + videoLevels
    }

    private fun handleEffort(videoVO: FirestoreVideoVO) {
        val context = effortImageView.context
        val locale = InternationalizationManager.getLocaleFromContext(context)
        // Outside German the icon is hidden but keeps its space, because INVISIBLE does not
        // collapse it; the label keeps the style text set by handleStyles.
        if (locale != Locale.GERMAN) {
            effortImageView.visibility = View.INVISIBLE
            return
        }
        // Only effort values 0 to 5 have an icon. Any other value, or null, hides the icon and
        // returns before the caption is written.
        when (videoVO.effort) {
            0 -> effortImageView.setImageResource(R.drawable.effort_lowest)
            1 -> effortImageView.setImageResource(R.drawable.effort_low)
            2 -> effortImageView.setImageResource(R.drawable.effort_middle_low)
            3 -> effortImageView.setImageResource(R.drawable.effort_middle_high)
            4 -> effortImageView.setImageResource(R.drawable.effort_high)
            5 -> effortImageView.setImageResource(R.drawable.effort_highest)
            else -> {
                effortImageView.visibility = View.INVISIBLE
                return
            }
        }
        effortImageView.visibility = View.VISIBLE
        effortOrStyleTextView.text = effortOrStyleTextView.context.getString(R.string.video_effort_desc) + ":"
    }

    override fun onPlayButtonClick(videoVO: FirestoreVideoVO, userProgramVO: UserProgramVO?, userProgramUnitIndex: Int?, programmeUnitId: Int?, programmeUserUnitId: Int?) {
        // The unit id and program user id are read again from the stored program rather than taken
        // from the arguments. The listener receives the position, not the video.
        clickListener?.onPlayVideo(absoluteAdapterPosition, userProgramVO, userProgramUnitIndex, userProgramVO?.getProgramUnit(userProgramUnitIndex)?.id, userProgramVO?.programUserId)
    }

    override fun onFavoriteButtonClick(videoVO: FirestoreVideoVO) {
        // Every forwarding callback identifies the row by its current absoluteAdapterPosition, so
        // the listener looks the item up in its own data.
        clickListener?.onHandleFavoriteOrBookmark(absoluteAdapterPosition)
    }

    override fun onDownloadButtonClick(videoVO: FirestoreVideoVO) {
        clickListener?.onStartDownload(absoluteAdapterPosition)
    }

    override fun onDeleteButtonClick(videoVO: FirestoreVideoVO) {
        clickListener?.onDeleteDownload(absoluteAdapterPosition)
    }

    override fun onInfoButtonClick(videoVO: FirestoreVideoVO) {
        clickListener?.onShowInformation(absoluteAdapterPosition)
    }

    override fun onShareButtonClick(videoVO: FirestoreVideoVO) {
        clickListener?.onShare(absoluteAdapterPosition)
    }

    override fun onPauseDownloadClick(videoVO: FirestoreVideoVO) {
        clickListener?.onPauseDownload(absoluteAdapterPosition)
    }

    override fun onResumeDownloadClick(videoVO: FirestoreVideoVO) {
        clickListener?.onResumeDownload(absoluteAdapterPosition)
    }

    override fun onRetryDownloadClick(videoVO: FirestoreVideoVO) {
        // The progress view's retry action is reported to the listener as onFailedDownload.
        clickListener?.onFailedDownload(absoluteAdapterPosition)
    }

    override fun onPauseDownload() {
        // If updateData has not run yet, videoVO is null and the event is dropped.
        videoVO?.let { onPauseDownloadClick(it) }
    }

    override fun onResumeDownload() {
        videoVO?.let { onResumeDownloadClick(it) }
    }

    override fun onRetryDownload() {
        videoVO?.let { onRetryDownloadClick(it) }
    }

    fun setLoading(loading: Boolean) {
        loadingView?.let {
            // 0 and 8 are the numeric values of View.VISIBLE and View.GONE.
            it.visibility = if (loading) 0 else 8
            it.setLoading(loading)

            // If the spinner's parent is not a ConstraintLayout, the cast yields null and the
            // padding stays as it is.
            val linearLayout = it.parent as? ConstraintLayout
            linearLayout?.let { layout ->
                val bottomPadding = if (!loading) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, it.resources.displayMetrics).toInt() else 0
                // When the row is not loading it gets 14dp of bottom padding, which is 28 px at a
                // density of 2.0; while loading, the bottom padding is 0.
                layout.setPadding(layout.paddingLeft, layout.paddingTop, layout.paddingRight, bottomPadding)
            }
        }
    }
}
