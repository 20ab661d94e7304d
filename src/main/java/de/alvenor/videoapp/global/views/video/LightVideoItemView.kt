/*
 * Renders one video as a compact list item. Assigning a FirestoreVideoVO to videoVO refreshes the
 * download progress, the favourite and download button states, the star rating, the "new" label
 * and the thumbnail. Taps on the image and on the favourite, download and share buttons go to the
 * single listener together with the bound video. So do the pause, resume and retry events from the
 * embedded DownloadProgressView. Nothing is forwarded while videoVO or listener is null, so the
 * view can be inflated and wired up before data arrives.
 */
package de.alvenor.videoapp.global.views.video

import android.content.Context
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.loadRectImage
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.views.DownloadProgressView
import de.alvenor.videoapp.global.views.UserRatingDisplayView
import de.alvenor.videoapp.programs.vos.UserProgramVO

import java.util.Date

class LightVideoItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), DownloadProgressView.OnClickListener {

    /**
     * Read at event time, so it can be assigned or swapped at any point after construction.
     */
    var listener: OnClickListener? = null
    /**
     * Each assignment looks the child views up again and rebinds all of them. Assigning null
     * clears the download status, unselects both buttons, hides the label and passes a null image
     * URL.
     */
    var videoVO: FirestoreVideoVO? = null
        set(value) {
            field = value

            val downloadProgressView = findViewById<DownloadProgressView>(R.id.downloadProgressView)
            val favButton = findViewById<ImageButton>(R.id.favButton)
            val downloadButton = findViewById<ImageButton>(R.id.downloadButton)
            val rateButton = findViewById<UserRatingDisplayView>(R.id.userRatingDisplayView)

            val newLabel = findViewById<TextView>(R.id.newLabel)
            val videoDownloadVO = value?.downloadedVersion()?.downloadStatus
            downloadProgressView.videoDownload = videoDownloadVO

            // The favourite button is lit for a video that is either a favourite or bookmarked.
            favButton.isSelected = value?.let { it.isFavorite || it.isBookmarked } ?: false
            downloadButton.isSelected = value?.hasDownloadedVersion() ?: false
            value?.let {
                rateButton.setUserStars(it.userStars)
            }

            // the "new" label is shown for videos published within the last 30 days
            val publishedDate = value?.publishedAt?.toDate()
            // Day numbers come from integer division of epoch milliseconds by 86,400,000, so today
            // and the publish date are both whole UTC days since the epoch.
            val today = (Date().time / (1000 * 60 * 60 * 24)).toInt()
            val timeDiff = publishedDate?.let { today - (it.time / (1000 * 60 * 60 * 24)).toInt() }
            // Example: published on day 19,000 with today on day 19,030 gives 30, which still
            // shows the label. Day 19,031 gives 31 and hides it, and a missing date hides it too.
            // INVISIBLE keeps the label's space in the layout.
            newLabel.visibility = if (timeDiff == null || timeDiff > 30) View.INVISIBLE else View.VISIBLE

            val imageView = findViewById<ImageView>(R.id.imageView)
            imageView.loadRectImage(value?.imageUrl)
        }

    init {
        inflate(context, R.layout.view_light_video_item, this)
        val downloadProgressView = findViewById<DownloadProgressView>(R.id.downloadProgressView)
        val favButton = findViewById<ImageButton>(R.id.favButton)
        val downloadButton = findViewById<ImageButton>(R.id.downloadButton)
        val imageView = findViewById<ImageView>(R.id.imageView)
        // Looked up as nullable, so the layout may omit it. Whatever is found is handed to the
        // progress view.
        val playButton = findViewById<ImageView?>(R.id.playButton)
        val shareButton = findViewById<ImageButton>(R.id.shareButton)

        // This view takes the progress view's pause, resume and retry callbacks and relays them
        // through the overrides below.
        downloadProgressView.listener = this
        downloadProgressView.playButton = playButton
        // Tapping the thumbnail counts as play. Only the video is passed, so the optional program
        // arguments keep their null defaults.
        imageView.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            videoVO?.let { video -> listener?.onPlayButtonClick(video) }
        }

        favButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            videoVO?.let { video -> listener?.onFavoriteButtonClick(video) }
        }

        downloadButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            videoVO?.let { video -> listener?.onDownloadButtonClick(video) }
        }

        shareButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            videoVO?.let { video -> listener?.onShareButtonClick(video) }
        }
    }

    /**
     * Each download callback calls the matching listener method with the bound video, and does
     * nothing when no video is bound.
     */
    override fun onPauseDownload() {
        videoVO?.let { listener?.onPauseDownloadClick(it) }
    }

    override fun onResumeDownload() {
        videoVO?.let { listener?.onResumeDownloadClick(it) }
    }

    override fun onRetryDownload() {
        videoVO?.let { listener?.onRetryDownloadClick(it) }
    }

    /**
     * Implemented by the owner of the item to handle its actions. The extra parameters of
     * onPlayButtonClick default to null, so a caller without program context can pass just the
     * video.
     */
    interface OnClickListener {
        fun onPlayButtonClick(
            videoVO: FirestoreVideoVO,
            userProgramVO: UserProgramVO? = null,
            userProgramUnitIndex: Int? = null,
            programmeUnitId: Int? = null,
            programmeUserUnitId: Int? = null
        )

        fun onFavoriteButtonClick(videoVO: FirestoreVideoVO)
        fun onDownloadButtonClick(videoVO: FirestoreVideoVO)
        fun onShareButtonClick(videoVO: FirestoreVideoVO)
        fun onPauseDownloadClick(videoVO: FirestoreVideoVO)
        fun onResumeDownloadClick(videoVO: FirestoreVideoVO)
        fun onRetryDownloadClick(videoVO: FirestoreVideoVO)

        fun onDeleteButtonClick(videoVO: FirestoreVideoVO)
        fun onInfoButtonClick(videoVO: FirestoreVideoVO)
    }
}
