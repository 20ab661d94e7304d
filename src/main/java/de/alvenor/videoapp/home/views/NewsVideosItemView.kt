/*
 * A scrollable detail panel for one video. Setting videoVO runs update, which copies the video's
 * text fields, levels, effort and rating into the inflated child views. It also passes both the
 * video and listener on to an embedded dark video item. The info button sends the current videoVO
 * to listener.
 */
package de.alvenor.videoapp.home.views

import android.content.Context
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.widget.ScrollView
import android.widget.TextView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.views.LevelNumbersView
import de.alvenor.videoapp.global.views.RatingDisplayView
import de.alvenor.videoapp.global.views.buttons.DrawableLeftWithTextButton
import de.alvenor.videoapp.global.views.video.DarkVideoItemView
import de.alvenor.videoapp.home.dialogs.INewsVideosDialogFragment

class NewsVideosItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    var listener: INewsVideosDialogFragment? = null
    var videoVO: FirestoreVideoVO? = null
    set(value) {
        field = value
        // Every assignment, null included, refreshes all child views at once.
        update()}

    init {
        inflate(context, R.layout.view_news_videos_item, this)
        findViewById<DrawableLeftWithTextButton>(R.id.videoInfoButton).setOnClickListener{
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // Taps are ignored while videoVO is null.
            videoVO?.let { listener?.onVideoInfoButtonClick(it) }}
    }

    /**
     * listener reaches the embedded item only when this runs, so setting listener after videoVO
     * needs another call to update.
     */
    fun update() {
        findViewById<TextView>(R.id.titleLabel).apply { text = videoVO?.title }
        findViewById<TextView>(R.id.teacherValue).apply { text = videoVO?.allTeacherString }
        findViewById<LevelNumbersView>(R.id.levelValue).apply { setLevels(videoVO?.levelNumbers) }
        findViewById<TextView>(R.id.durationValue).apply { text = videoVO?.durationString }
        findViewById<TextView>(R.id.styleValue).apply { text = videoVO?.allStyles }
        // The effort text is looked up from the raw effort value and rendered with the view's
        // context.
        findViewById<TextView>(R.id.effortValue).apply { text = (Constants.Effort.byValue(videoVO?.effort)).valueAsString(context) }
        findViewById<TextView>(R.id.accessoriesValue).apply { text = videoVO?.accessoriesString }
        findViewById<TextView>(R.id.targetValue).apply { text = videoVO?.targetString }
        findViewById<RatingDisplayView>(R.id.ratingDisplayView).apply {
            count = videoVO?.ratingCount
            rating = videoVO?.rating
        }
        findViewById<DarkVideoItemView>(R.id.defaultVideoItemView).apply {
            // The cast requires listener to also implement DarkVideoItemView.OnClickListener; a
            // non-null listener that does not would make this throw ClassCastException.
            listener = (this@NewsVideosItemView.listener) as DarkVideoItemView.OnClickListener?
            videoVO = this@NewsVideosItemView.videoVO
        }
    }
}
