/*
 * Renders one video as a list item from the `view_default_video_item` layout. When `videoVO` is
 * assigned, favourite, download, rating, "new" and thumbnail state are pushed into the children;
 * `init` wires play, favourite, download, delete, info and share taps to `listener`. The view also
 * acts as the `DownloadProgressView` listener and forwards pause, resume and retry with the bound
 * video. In the layout editor (`isInEditMode`), both binding and wiring are skipped, so the
 * preview shows the raw layout. Taps only reach `listener` once a video has been bound.
 */
package de.alvenor.videoapp.global.views.video

import android.content.Context
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.loadRectImage
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.views.DownloadProgressView
import de.alvenor.videoapp.global.views.UserRatingDisplayView

class DefaultVideoItemView @JvmOverloads constructor(context: Context,
                                                     attrs: AttributeSet? = null,
                                                     defStyle: Int = 0) : ConstraintLayout(context, attrs, defStyle), DownloadProgressView.OnClickListener {

    /**
     * Assigning this re-renders the children. A null value still runs the update and resets the
     * selection flags, but leaves the star rating unchanged.
     */
    var videoVO: FirestoreVideoVO? = null
        set(value) {
            field = value

            // In the layout editor preview no data is bound, so the child lookups and updates are
            // skipped there.
            if(!isInEditMode){
                val videoDownloadProgressView: DownloadProgressView = findViewById(R.id.downloadProgressView)
                val favButton: AppCompatImageView = findViewById(R.id.favButton)
                val downLoadButton: ImageButton = findViewById(R.id.downloadButton)
                val userRatingDisplayView: UserRatingDisplayView = findViewById(R.id.userRatingDisplayView)
                val newLabel: TextView = findViewById(R.id.newLabel)
                val imageView: ImageView = findViewById(R.id.imageView)

                videoDownloadProgressView.videoDownload = videoVO?.downloadedVersion()?.downloadStatus
                // The elvis operator binds tighter than `||`, so this reads as (favourite or
                // false) or (bookmarked or false).
                favButton.isSelected = videoVO?.isFavorite ?: false || videoVO?.isBookmarked ?: false

                downLoadButton.isSelected = videoVO?.hasDownloadedVersion() ?: false
                // Null skips the star update, so the previous rating stays visible.
                videoVO?.let{userRatingDisplayView.setUserStars(it.userStars)}

                // "New" comes from the model's `isNew` flag. A null video also shows the label.
                if (videoVO == null || videoVO!!.isNew) {
                    newLabel.visibility = View.VISIBLE
                } else {
                    newLabel.visibility = View.INVISIBLE
                }

                // Plain `let` runs even when the URL is null, so `loadRectImage` receives null in
                // that case.
                videoVO?.imageUrl.let { imageView.loadRectImage(it) }

            }
        }
    var listener: OnClickListener? = null

    init {
        inflate(context, R.layout.view_default_video_item, this)

        // Listeners are wired only outside the layout editor, so taps in a preview do nothing.
        if(!isInEditMode){
            val videoDownloadProgressView: DownloadProgressView = findViewById(R.id.downloadProgressView)
            val favButton: AppCompatImageView = findViewById(R.id.favButton)
            val downLoadButton: ImageButton = findViewById(R.id.downloadButton)
            // The delete and info buttons exist only in this layout. Their taps map to
            // `onDeleteButtonClick` and `onInfoButtonClick`.
            val deleteDownloadButton: ImageView = findViewById(R.id.downloadDeleteButton)
            val infoButton: ImageView = findViewById(R.id.infoButton)
            val shareButton: AppCompatImageView = findViewById(R.id.shareButton)
            val imageView: ImageView = findViewById(R.id.imageView)

            // Routes pause, resume and retry from the progress view through the overrides below.
            videoDownloadProgressView.listener = this

            // Tapping the thumbnail means "play". Each handler gives haptic feedback first, then
            // forwards `videoVO` as read at tap time. It does nothing more when either `videoVO`
            // or `listener` is null.
            imageView.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                videoVO?.let { videoVO -> listener?.onPlayButtonClick(videoVO) }
            }

            favButton.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                videoVO?.let { videoVO -> listener?.onFavoriteButtonClick(videoVO) }
            }

            downLoadButton.setOnClickListener{
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                videoVO?.let { videoVO -> listener?.onDownloadButtonClick(videoVO) }
            }

            deleteDownloadButton.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                videoVO?.let { videoVO -> listener?.onDeleteButtonClick(videoVO) }
            }

            infoButton.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                videoVO?.let { videoVO -> listener?.onInfoButtonClick(videoVO) }
            }

            shareButton.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                videoVO?.let { videoVO -> listener?.onShareButtonClick(videoVO) }
            }
        }
    }

    /**
     * These overrides turn the progress view's signals into listener calls. With no bound video,
     * they are dropped.
     */
    override fun onPauseDownload() {
        videoVO?.let { videoVO -> listener?.onPauseDownloadClick(videoVO) }
    }

    override fun onResumeDownload() {
        videoVO?.let { videoVO -> listener?.onResumeDownloadClick(videoVO) }
    }

    override fun onRetryDownload() {
        videoVO?.let { videoVO -> listener?.onRetryDownloadClick(videoVO) }
    }

    /**
     * Every callback gets the non-null video bound at the moment of the tap or download action.
     */
    interface OnClickListener {
        fun onPlayButtonClick(videoVO: FirestoreVideoVO)
        fun onFavoriteButtonClick(videoVO: FirestoreVideoVO)
        fun onDownloadButtonClick(videoVO: FirestoreVideoVO)
        fun onDeleteButtonClick(videoVO: FirestoreVideoVO)
        fun onResumeDownloadClick(videoVO: FirestoreVideoVO)
        fun onPauseDownloadClick(videoVO: FirestoreVideoVO)
        fun onRetryDownloadClick(videoVO: FirestoreVideoVO)
        fun onInfoButtonClick(videoVO: FirestoreVideoVO)
        fun onShareButtonClick(videoVO: FirestoreVideoVO)
    }
}
