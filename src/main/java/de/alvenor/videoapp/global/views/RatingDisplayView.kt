/*
 * Shows a star rating in an SvgRatingBar with the review count in parentheses beside it. The
 * count's text color can come from an XML attribute.
 */
package de.alvenor.videoapp.global.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView

import de.alvenor.videoapp.R

class RatingDisplayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Lazy, so each lookup happens on first use, after init has inflated the layout.
     */
    private val countTextView: TextView by lazy { findViewById(R.id.countTextView) }
    private val ratingBar: SvgRatingBar by lazy { findViewById(R.id.ratingBar) }

    fun setCount(value: Int?) { count = value }

    @set:JvmName("assignCount")
    var count: Int? = 0
        set(value) {
            field = value
            if (!isInEditMode) {
                // A count of 12 is shown as "(12)".
                countTextView.text = "($count)"
            }
        }

    fun setRating(value: Float?) { rating = value }

    @set:JvmName("assignRating")
    var rating: Float? = 0f
        set(value) {
            field = value
            if (!isInEditMode) {
                // A null rating leaves the bar at its previous value.
                value?.run {
                    ratingBar.rating = this
                }
            }
        }

    init {
        inflate(context, R.layout.view_rating_display, this)

        setPadding(0, 0, 0, 0)

        if (!isInEditMode && attrs != null) {
            // Index 0 is the first attribute of the RatingDisplayView styleable, and white is used
            // when it is absent. The array must be recycled afterwards.
            val array = context.obtainStyledAttributes(attrs, R.styleable.RatingDisplayView)

            countTextView.setTextColor(array.getColor(0, Color.WHITE))

            array.recycle()
        }
    }
}
