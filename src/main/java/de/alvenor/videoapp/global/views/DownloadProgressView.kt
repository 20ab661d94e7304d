/*
 * Displays a download's state as a tinted bar whose width tracks percentageDownloaded, plus an
 * icon, a label, and a button that forwards pause, resume or retry to a listener. Assigning
 * videoDownload refreshes visibility, progress and state in that order. The view hides itself and
 * reveals the linked play button when there is no download or it is complete. Bar width comes from
 * the width captured in onMeasure, which reassigns the download so progress is recomputed against
 * it.
 */
package de.alvenor.videoapp.global.views

import android.content.Context
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.services.downloads.VideoDownload

class DownloadProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    interface OnClickListener {
        fun onPauseDownload()
        fun onResumeDownload()
        fun onRetryDownload()
    }

    /**
     * Explicit setter functions sit beside the properties; JvmName renames the generated setters
     * so the two do not clash on the JVM.
     */
    fun setListener(value: OnClickListener?) { listener = value }

    @set:JvmName("assignListener")
    var listener: OnClickListener? = null

    fun setPlayButton(value: View?) { playButton = value }

    @set:JvmName("assignPlayButton")
    var playButton: View? = null

    fun setVideoDownload(value: VideoDownload?) { videoDownload = value }

    @set:JvmName("assignVideoDownload")
    var videoDownload: VideoDownload? = null
        set(value) {
            field = value
            updateVisibility()
            updateProgress()
            updateState()
        }

    init {
        inflate(context, R.layout.view_download_progress, this)
        findViewById<Button>(R.id.toggleDownloadButton).setOnClickListener { view ->
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // Checks run in the order running, paused, failed; a queued or complete download
            // matches none, so a tap only gives haptic feedback.
            if (videoDownload?.isRunning == true) {
                listener?.onPauseDownload()
            } else if (videoDownload?.isPaused == true) {
                listener?.onResumeDownload()
            } else if (videoDownload?.isFailed == true) {
                listener?.onRetryDownload()
            }
        }
    }

    private fun updateVisibility() {
        // This view and the play button are set opposite each other in both branches.
        if (videoDownload == null || videoDownload?.isComplete == true) {
            visibility = View.GONE
            playButton?.visibility = View.VISIBLE
        } else {
            visibility = View.VISIBLE
            playButton?.visibility = View.GONE
        }
    }

    private fun updateState() {
        val backgroundView = findViewById<View>(R.id.backgroundView)
        val imageView = findViewById<ImageView>(R.id.downloadImageView)
        val textView = findViewById<TextView>(R.id.downloadTextView)

        when {
            // Queued shares the running look; a download matching no flag keeps whatever colour,
            // icon and text were last set.
            videoDownload?.isRunning == true || videoDownload?.isQueued == true -> {
                backgroundView.setBackgroundColor(ContextCompat.getColor(context, R.color.accent))
                imageView.setImageDrawable(
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.ic_download_pause
                    )
                )
                textView.text = context.getString(R.string.download_running)
            }

            videoDownload?.isPaused == true -> {
                backgroundView.setBackgroundColor(ContextCompat.getColor(context, R.color.accent))
                imageView.setImageDrawable(
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.ic_download_play
                    )
                )
                textView.text = context.getString(R.string.download_paused)
            }

            videoDownload?.isComplete == true -> {
                backgroundView.setBackgroundColor(ContextCompat.getColor(context, R.color.accent))
                imageView.setImageDrawable(null)
                textView.text = context.getString(R.string.download_completed)
            }

            videoDownload?.isFailed == true -> {
                backgroundView.setBackgroundColor(ContextCompat.getColor(context, R.color.errorRed))
                imageView.setImageDrawable(
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.ic_download_retry
                    )
                )
                textView.text = context.getString(R.string.download_failed)
            }
        }
    }

    /**
     * Full bar width from the last measure pass; it stays 0 until the first onMeasure, so progress
     * set earlier yields a zero-width bar.
     */
    private var originalW = 0
    private fun updateProgress() {
        val backgroundView = findViewById<View>(R.id.backgroundView)
        when {
            videoDownload?.isRunning == true || videoDownload?.isPaused == true || videoDownload?.isQueued == true -> {
                videoDownload?.let { download ->
                    if (download.percentageDownloaded != 0) {
                        backgroundView.visibility = View.VISIBLE
                        val layoutParams = backgroundView.layoutParams
                        layoutParams.width = originalW * download.percentageDownloaded / 100
                        backgroundView.layoutParams = layoutParams
                    } else {
                        backgroundView.visibility = View.INVISIBLE
                    }
                }
            }

            // Completed and failed downloads both show a full-width bar, which updateState tints
            // red for failure.
            videoDownload?.isComplete == true || videoDownload?.isFailed == true -> {
                backgroundView.visibility = View.VISIBLE
                val layoutParams = backgroundView.layoutParams
                layoutParams.width = originalW
                backgroundView.layoutParams = layoutParams
            }

            else -> {
                // With no matching flag, including no download at all, the bar collapses to zero
                // width.
                val layoutParams = backgroundView.layoutParams
                layoutParams.width = 0
                backgroundView.layoutParams = layoutParams
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Takes the size offered by the spec rather than the measured width.
        originalW = MeasureSpec.getSize(widthMeasureSpec)
        // Self-assignment is not a no-op: it runs the custom setter, so progress is recomputed
        // against the new width.
        videoDownload = videoDownload
    }
}
