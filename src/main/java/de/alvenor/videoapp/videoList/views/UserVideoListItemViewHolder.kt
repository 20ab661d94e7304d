/*
 * Binds one user-list entry, a UserListItem paired with its FirestoreVideoVO, into a RecyclerView
 * card and forwards the card's touches to outside listeners. updateData stores the video and its
 * optional program context, fills every text, image and state view, and then rewires the click and
 * touch handlers for that video. Each click handler posts its work and ends in a callback on
 * videoListItemClickListener that carries only the adapter position, so the receiver has to look
 * the video up itself. setListeners and setIsFavouriteMode store the listeners and the mode; the
 * mode is read while binding, so it must be set before updateData. Dragging starts from the
 * handle's touch listener, and onItemHeld and onItemDropped add and remove a highlight while an
 * item is moved.
 */
package de.alvenor.videoapp.videoList.views

import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.loadRectImage
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.global.views.DownloadProgressView
import de.alvenor.videoapp.global.views.video.LightVideoItemView
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.userLists.data.dataModel.UserListItem
import de.alvenor.videoapp.userLists.helpers.UserListsTutorialHelper
import de.alvenor.videoapp.userLists.views.adapter.UserListDetailsAdapter
import de.alvenor.videoapp.userLists.views.helpers.ItemTouchHelperViewHolderListener
import de.alvenor.videoapp.userLists.views.helpers.OnListItemDragListener
import java.text.SimpleDateFormat
import java.util.Locale

class UserVideoListItemViewHolder(itemView: View) : BaseVideoListItemHolder(itemView), LightVideoItemView.OnClickListener, DownloadProgressView.OnClickListener, ItemTouchHelperViewHolderListener {

    companion object {
        /**
         * Only used to parse UserListItem.lastTouchTime in handleLastSeen; any text that does not
         * match makes the last-seen line empty instead of failing the bind.
         */
        const val SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"
        const val LOCAL_DATE_FORMAT = "dd.MM.yyyy"
    }

    var rootView: View = itemView.findViewById(R.id.cv_root)
    var downloadProgressView: DownloadProgressView = itemView.findViewById(R.id.downloadProgressView)

    var videoImage: ImageView = itemView.findViewById(R.id.videoImage)
    var newView: TextView = itemView.findViewById(R.id.newLabel)
    var titleTextView: TextView = itemView.findViewById(R.id.videoTitle)
    var teacherTextView: TextView = itemView.findViewById(R.id.teacherValue)
    var durationTextView: TextView = itemView.findViewById(R.id.durationValue)
    var levelTextView: TextView = itemView.findViewById(R.id.videoLevel)
    var effortOrStyleTextView: TextView = itemView.findViewById(R.id.videoEffortOrStyle)
    var effortImageView: ImageView = itemView.findViewById(R.id.effortImage)
    var downloadButton: ImageButton = itemView.findViewById(R.id.downloadButton)
    var favButton: AppCompatImageButton = itemView.findViewById(R.id.favButton)
    var contentBackgroundImage: View = itemView.findViewById(R.id.contentBackground)
    var moreImageView: AppCompatImageView = itemView.findViewById(R.id.ivMore)
    var dragImageView: ImageView = itemView.findViewById(R.id.ivDrag)
    var lastSeenTextView: TextView = itemView.findViewById(R.id.lastWatched)
    /**
     * Read once from resources at construction; it only decides whether an empty last-seen line
     * keeps its space (INVISIBLE) or collapses (GONE).
     */
    var isTablet: Boolean = false

    var onItemClickListener: UserListDetailsAdapter.OnItemClickListener? = null
    /**
     * Stays null until the first updateData, so the DownloadProgressView callbacks below do
     * nothing before the first bind.
     */
    private var videoVO: FirestoreVideoVO? = null
    private var userProgramVO: UserProgramVO? = null
    /**
     * These program values are not shown in the card; they are kept only to be handed to
     * onPlayVideo when the card is tapped.
     */
    private var userProgramUnitIndex: Int? = null
    private var programmeUnitId: Int? = null
    private var programmeUserUnitId: Int? = null
    var videoListItemClickListener: BaseVideoListItemHolder.VideoListItemClickListener? = null
    private var dragCallback: OnListItemDragListener? = null
    /**
     * When true, the drag handle is hidden and touching it starts no drag; it is read during
     * updateData, so changing it needs a rebind to take effect.
     */
    private var isFavoriteMode: Boolean = false

    init {
        isTablet = rootView.context.resources.getBoolean(R.bool.is_tablet)
    }

    /**
     * Overwrites all per-item state and every view, since a recycled holder still shows the
     * previous item. The order of handleStyles before handleEffort matters, because both write
     * effortOrStyleTextView and handleEffort overrides the text for German.
     */
    fun updateData(item: Pair<UserListItem, FirestoreVideoVO>, userProgramVO: UserProgramVO? = null, userProgramUnitIndex: Int? = null, programmeUnitId: Int? = null, programmeUserUnitId: Int? = null) {
        videoVO = item.second
        this.userProgramVO = userProgramVO
        this.userProgramUnitIndex = userProgramUnitIndex
        this.programmeUnitId = programmeUnitId
        this.programmeUserUnitId = programmeUserUnitId

        val firestoreVideoVO = item.second

        titleTextView.text = firestoreVideoVO.title
        teacherTextView.text = firestoreVideoVO.allTeacherString
        durationTextView.text = firestoreVideoVO.getDurationText(durationTextView.context)
        handleImage(firestoreVideoVO)
        handleStyles(firestoreVideoVO)
        handleEffort(firestoreVideoVO)
        handleLevel(firestoreVideoVO)
        handleLastSeen(item)
        initCallbacks(firestoreVideoVO)

        dragImageView.isVisible = !isFavoriteMode

        // The tag marks the first item so the bookmark tutorial is only triggered once
        if (absoluteAdapterPosition == 0 && itemView.getTag() != 0) {
            // Posting defers the tutorial until after the current binding, so favButton is
            // attached and laid out when the tutorial looks at it.
            itemView.post {
                UserListsTutorialHelper.handleBookmarkListTutorial(FirestoreCategoryVO.Type.UserFavorites.toString(), favButton)
            }
            itemView.tag = 0
        }

        // A video with no downloaded version gives a null status to the progress view.
        downloadProgressView.videoDownload = item.second.downloadedVersion()?.downloadStatus
        // The one button stands for both states, so it is selected if either flag is set.
        favButton.isSelected = item.second.isFavorite || item.second.isBookmarked
        downloadButton.isSelected = item.second.hasDownloadedVersion()

        newView.setVisible(item.second.isNew)
    }

    /**
     * Parses the server timestamp, re-formats it as day, month and four-digit year separated by
     * dots, and prefixes the localized label. A null, blank or unparseable time gives an empty
     * string, and the visibility step below then hides the view.
     */
    private fun handleLastSeen(item: Pair<UserListItem, FirestoreVideoVO>) {
        lastSeenTextView.text = if(!item.first.lastTouchTime.isNullOrBlank()) {
            try {
                val stringAsDate =
                    SimpleDateFormat(SERVER_DATE_FORMAT, Locale.GERMANY).parse(item.first.lastTouchTime!!)
                val localDateFormat = SimpleDateFormat(LOCAL_DATE_FORMAT, Locale.GERMANY)
                val dateString = localDateFormat.format(stringAsDate)
                val stringRes = lastSeenTextView.context.getString(R.string.text_last_seen)
                "${stringRes}: $dateString"
            } catch (e: Exception){
                ""
            }
        } else {""}
        if (isTablet) {
            lastSeenTextView.setInvisible(lastSeenTextView.text.isNullOrBlank())
        } else {
            lastSeenTextView.visibility = if (lastSeenTextView.text.isNullOrBlank()) View.GONE else View.VISIBLE
        }
    }

    private fun View.setInvisible(isInvisible: Boolean) {
        visibility = if (isInvisible) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Called on every bind, so each listener replaces the one from the previous item. The video is
     * captured at bind time. The program fields are read when the click happens, so they reflect
     * the most recent updateData.
     */
    private fun initCallbacks(firestoreVideoVO: FirestoreVideoVO) {
        downloadProgressView.listener = this

        val playButtonClickListener = View.OnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // Posting lets the haptic feedback and the current touch event finish before the
            // handler runs.
            it.post {
                onPlayButtonClick(firestoreVideoVO,userProgramVO,userProgramUnitIndex,programmeUnitId,programmeUserUnitId)
            }
        }
        rootView.setOnClickListener( playButtonClickListener )
        videoImage.setOnClickListener(playButtonClickListener)

        favButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            it.post {
                onFavoriteButtonClick(firestoreVideoVO)
            }
        }
        moreImageView.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            it.post {
                // This handler uses layoutPosition, while the other click paths report
                // absoluteAdapterPosition.
                onItemClickListener?.onViewClicked(firestoreVideoVO, layoutPosition, UserListDetailsAdapter.ItemClickSource.SourceOptionsIndicator)
            }
        }
        downloadButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            it.post {
                onDownloadButtonClick(firestoreVideoVO)
            }
        }
        // A drag is requested only on ACTION_DOWN. Returning false leaves the event unconsumed, so
        // the handle's normal touch handling still runs.
        dragImageView.setOnTouchListener { _, event ->
            if(event?.action == MotionEvent.ACTION_DOWN){
                if(!isFavoriteMode){
                    dragCallback?.onShouldTriggerDrag(this, firestoreVideoVO.id, layoutPosition)
                }
            }
            false
        }
    }

    private fun handleImage(video: FirestoreVideoVO) {
        // The same placeholder drawable is passed in both drawable slots.
        videoImage.loadRectImage(video.imageUrl, R.drawable.ic_user_list_item_placeholder, 0 , R.drawable.ic_user_list_item_placeholder)
    }

    /**
     * For the German locale the text is left for handleEffort to set. For any other locale it
     * shows the styles, and handleEffort then hides the effort image and returns without touching
     * this text.
     */
    private fun handleStyles(video: FirestoreVideoVO) {
        val context = effortImageView.context
        val currentLocale = InternationalizationManager.getLocaleFromContext(context)
        if (currentLocale == Locale.GERMAN){
            return
        }
        effortOrStyleTextView.text = video.allStyles
    }

    private fun handleLevel(video: FirestoreVideoVO) {
        // The joined levels are replaced when the list is null, empty or contains -1. For example,
        // levels [1, 3] give "<label>: 1-3", and [2, -1] gives "<label>: <for-all text>".
        var levelDesc = video.levelNumbers?.joinToString("-")
        if (video.levelNumbers == null || video.levelNumbers?.size == 0 || video.levelNumbers?.contains(-1) == true) {
            val stringRes = levelTextView.context.getString(R.string.text_video_item_for_all_value)
            levelDesc = stringRes
        }
        val stringRes = levelTextView.context.getString(R.string.video_level_desc)
        levelTextView.text = "$stringRes: $levelDesc"
    }

    private fun handleEffort(video: FirestoreVideoVO) {
        val context = effortImageView.context
        val currentLocale = InternationalizationManager.getLocaleFromContext(context)
        val effortImageRes: Int
        // The effort icon is only shown when the locale equals Locale.GERMAN; in every other
        // locale the image is INVISIBLE, so it keeps its space.
        if (currentLocale != Locale.GERMAN){
            effortImageView.visibility = View.INVISIBLE
            return
        }
        // Efforts 0 to 5 pick one of six icons, from lowest to highest. Any other value hides the
        // icon and leaves effortOrStyleTextView unchanged.
        when (video.effort) {
            0 -> effortImageRes = R.drawable.effort_lowest
            1 -> effortImageRes = R.drawable.effort_low
            2 -> effortImageRes = R.drawable.effort_middle_low
            3 -> effortImageRes = R.drawable.effort_middle_high
            4 -> effortImageRes = R.drawable.effort_high
            5 -> effortImageRes = R.drawable.effort_highest
            else -> {
                effortImageView.visibility = View.INVISIBLE
                return
            }
        }

        effortImageView.visibility = View.VISIBLE
        effortImageView.setImageResource(effortImageRes)
        val stringRes = effortOrStyleTextView.context.getString(R.string.video_effort_desc)
        effortOrStyleTextView.text = "$stringRes:"
    }

    /**
     * Only stores the references. The click closures read them when a click happens, so they can
     * be set before or after updateData.
     */
    fun setListeners(
        l: BaseVideoListItemHolder.VideoListItemClickListener?,
        onItemClickListener: UserListDetailsAdapter.OnItemClickListener,
        dragCallback: OnListItemDragListener?,
    ) {
        this.videoListItemClickListener = l
        this.onItemClickListener = onItemClickListener
        this.dragCallback = dragCallback

    }

    fun setIsFavouriteMode(isFavouriteMode: Boolean) {
        this.isFavoriteMode = isFavouriteMode
    }

    /**
     * The video and program arguments come from the click closure. Only the program values and the
     * position are forwarded, and the receiver resolves the video from the position.
     */
    override fun onPlayButtonClick(
        videoVO: FirestoreVideoVO,
        userProgramVO: UserProgramVO?,
        userProgramUnitIndex: Int?,
        programmeUnitId: Int?,
        programmeUserUnitId: Int?
    ) {
        videoListItemClickListener?.onPlayVideo(
            absoluteAdapterPosition,
            userProgramVO,
            userProgramUnitIndex,
            programmeUnitId,
            programmeUserUnitId
        )
    }

    override fun onFavoriteButtonClick(videoVO: FirestoreVideoVO) {
        videoListItemClickListener?.onHandleFavoriteOrBookmark(absoluteAdapterPosition)
    }

    override fun onDownloadButtonClick(videoVO: FirestoreVideoVO) {
        videoListItemClickListener?.onStartDownload(absoluteAdapterPosition)
    }

    override fun onDeleteButtonClick(videoVO: FirestoreVideoVO) {
        videoListItemClickListener?.onDeleteDownload(absoluteAdapterPosition)
    }

    override fun onInfoButtonClick(videoVO: FirestoreVideoVO) {
        videoListItemClickListener?.onShowInformation(absoluteAdapterPosition)
    }

    override fun onShareButtonClick(videoVO: FirestoreVideoVO) {
        videoListItemClickListener?.onShare(absoluteAdapterPosition)
    }

    override fun onPauseDownloadClick(videoVO: FirestoreVideoVO) {
        videoListItemClickListener?.onPauseDownload(absoluteAdapterPosition)
    }

    override fun onResumeDownloadClick(videoVO: FirestoreVideoVO) {
        videoListItemClickListener?.onResumeDownload(absoluteAdapterPosition)
    }

    override fun onRetryDownloadClick(videoVO: FirestoreVideoVO) {
        videoListItemClickListener?.onFailedDownload(absoluteAdapterPosition)
    }

    /**
     * These three entry points come from DownloadProgressView and route through the matching click
     * handlers using the video stored by the last updateData.
     */
    override fun onPauseDownload() {
        videoVO?.let { vo ->
            onPauseDownloadClick(vo)
        }
    }

    override fun onResumeDownload() {
        videoVO?.let { vo ->
            onResumeDownloadClick(vo)
        }
    }

    override fun onRetryDownload() {
        videoVO?.let { vo ->
            onRetryDownloadClick(vo)
        }
    }

    /**
     * The highlight drawable is set as the foreground of rootView's parent and stays there until
     * onItemDropped clears it.
     */
    override fun onItemHeld() {
        val dropEffect = ContextCompat.getDrawable(rootView.context, R.drawable.transparent_white_rounded_corners_bg_with_fade_out)
        (rootView.parent as View).also { it.setForeground(dropEffect) }

    }

    override fun onItemDropped() {
        (rootView.parent as View).also { it.setForeground(null) }
    }

}
