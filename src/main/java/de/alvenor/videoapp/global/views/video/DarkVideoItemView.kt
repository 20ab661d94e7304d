/*
 * Shows one video as a list item: `init` inflates the `view_dark_video_item` layout into this
 * `ConstraintLayout` and wires its buttons, and assigning `videoVO` pushes that video's favourite,
 * download, rating, "new" and image state into the child views. Every tap, and every pause, resume
 * or retry signal from the embedded `DownloadProgressView`, is passed on to `listener` together
 * with the video bound at that moment. `videoVO` must be assigned before taps do anything, and
 * `listener` must be set for them to reach anyone.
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
import java.util.Date

class DarkVideoItemView @JvmOverloads constructor(context: Context,
                                                  attrs: AttributeSet? = null,
                                                  defStyle: Int = 0) : ConstraintLayout(context, attrs, defStyle), DownloadProgressView.OnClickListener {

    /**
     * Setting this re-renders the item from the new value; a null value clears the selection
     * states and download status, but leaves the star rating as it was.
     */
    var videoVO: FirestoreVideoVO? = null
        set(value) {
            field = value

            // The children are looked up again on each assignment. This works because `init` has
            // already inflated the layout into this view.
            val videoDownloadProgressView: DownloadProgressView = findViewById(R.id.downloadProgressView)
            val favButton: AppCompatImageView = findViewById(R.id.favButton)
            val downLoadButton: ImageButton = findViewById(R.id.downloadButton)
            val imageView: ImageView = findViewById(R.id.imageView)
            val userRatingDisplayView: UserRatingDisplayView = findViewById(R.id.userRatingDisplayView)
            val newLabel: TextView = findViewById(R.id.newLabel)

            // The heart shows as selected when the video is either a favourite or bookmarked; a
            // null video gives false for both.
            favButton.isSelected = videoVO?.isFavorite==true || videoVO?.isBookmarked==true
            downLoadButton.isSelected = videoVO?.hasDownloadedVersion() == true
            // This is null when there is no downloaded version, so the progress view gets no
            // status in that case.
            videoDownloadProgressView.videoDownload = videoVO?.downloadedVersion()?.downloadStatus
            // The stars are only updated for a non-null video, so unbinding keeps the previous
            // rating on screen.
            videoVO?.let{userRatingDisplayView.setUserStars(it.userStars)}

            //show new label if the video was published at most 30 days ago
            val publishedAt: Date? = videoVO?.publishedAt?.toDate()

            // Whole days since the epoch, with day boundaries in UTC. For example, 2,678,400,000
            // ms of difference is 31 days.
            val today: Int = (Date().time / (1000 * 60 * 60 * 24)).toInt()
            val videoDate: Int? = publishedAt?.let { (it.time / (1000 * 60 * 60 * 24)).toInt() }

            // The label is hidden only when there is no publish date or the gap is over 30 days. A
            // gap of 30 still shows it, 31 hides it, and a future date gives a negative gap, which
            // shows it.
            if(videoDate == null || today - videoDate > 30){
                newLabel.visibility = View.INVISIBLE
            }
            else {
                newLabel.visibility = View.VISIBLE
            }

            // This uses plain `let`, not `?.let`, so `loadRectImage` is also called with null when
            // the video or its `imageUrl` is null.
            videoVO?.imageUrl.let { imageView.loadRectImage(it) }

        }
    /**
     * This receives all button and download actions. While it is null, taps still give haptic
     * feedback but go nowhere.
     */
    var listener: OnClickListener? = null

    init {
        // The layout is attached as children of this view, and the lookups below depend on that.
        inflate(context, R.layout.view_dark_video_item, this)

        val videoDownloadProgressView: DownloadProgressView = findViewById(R.id.downloadProgressView)
        val favButton: AppCompatImageView = findViewById(R.id.favButton)
        val downLoadButton: ImageButton = findViewById(R.id.downloadButton)
        val imageView: ImageView = findViewById(R.id.imageView)
        val playButton: ImageView = findViewById(R.id.playButton)
        val shareButton: AppCompatImageView = findViewById(R.id.shareButton)

        // This view receives the progress view's pause, resume and retry callbacks and turns them
        // into listener calls that carry the video.
        videoDownloadProgressView.listener = this
        videoDownloadProgressView.playButton = playButton

        // Tapping the thumbnail counts as "play". Each handler reads `videoVO` at tap time, so it
        // always uses the video bound most recently.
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

        shareButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            videoVO?.let { videoVO -> listener?.onShareButtonClick(videoVO) }
        }

    }

    /**
     * If no video is bound, the progress view's callbacks are dropped without notice.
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
     * Every callback gets the non-null video that was bound when the action happened.
     */
    interface OnClickListener {
        fun onPlayButtonClick(videoVO: FirestoreVideoVO)
        fun onFavoriteButtonClick(videoVO: FirestoreVideoVO)
        fun onDownloadButtonClick(videoVO: FirestoreVideoVO)
        fun onResumeDownloadClick(videoVO: FirestoreVideoVO)
        fun onPauseDownloadClick(videoVO: FirestoreVideoVO)
        fun onRetryDownloadClick(videoVO: FirestoreVideoVO)
        fun onShareButtonClick(videoVO: FirestoreVideoVO)
    }
}
