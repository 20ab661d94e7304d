/*
 * Provides a bar with a sort button whose label shows the selected sort option and whose clicks
 * are forwarded to a listener with haptic feedback. hasSortButton shows or hides the sort
 * container, and both property setters write directly into views that init inflates first.
 */
package de.alvenor.videoapp.global.views

import android.content.Context
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.model.vo.VideoSortVO

class FilterAndSortBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    interface OnClickListener {

        fun onClickSortButton()

    }

    private var clickListener: OnClickListener? = null

    fun setClickListener(listener: OnClickListener?) {
        clickListener = listener
    }

    var hasSortButton: Boolean = false
        set(value) {
            field = value

            findViewById<ConstraintLayout>(R.id.sortByContainer).setVisible(value)
        }

    var selectedSortVO: VideoSortVO? = null
        set(value) {
            field = value

            // A sort option without a title resource, or no option at all, falls back to the
            // generic sort label.
            findViewById<TextView>(R.id.sortButton).text = (value?.titleRes?.let { context.getString(it) } ?: context.getString(R.string.video_list_sort))
        }

    init {
        inflate(context, R.layout.view_filter_and_sort_bar, this)

        findViewById<TextView>(R.id.sortButton).setOnClickListener { view ->
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            clickListener?.onClickSortButton()
        }
    }

}
