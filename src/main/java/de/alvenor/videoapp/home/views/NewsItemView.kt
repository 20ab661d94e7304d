/*
 * A round news avatar with a title and a border ring, inflated from a layout into this constraint
 * layout. Setting newsType fills the title and starts a circular image load. hasUnseenElements
 * switches the ring between dotted and solid. A click gives haptic feedback and forwards the
 * current newsType to the nested OnClickListener. setEnabled dims the view and forces the ring
 * back to solid.
 */
package de.alvenor.videoapp.home.views

import android.content.Context
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.squareup.picasso.Picasso

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.picasso.transformations.CircleTransformation
import de.alvenor.videoapp.home.NewsElementType

class NewsItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var newsType: NewsElementType? = null
    set(value) {
        field = value
        findViewById<AppCompatTextView>(R.id.textView).text = newsType?.title
        val placeholderDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_placeholder_news)
        // Only a non-blank URL starts a load; a null or blank URL leaves the image view untouched,
        // so it keeps whatever picture it already shows.
        if (newsType?.imageUrl.isNullOrBlank().not()) {
            Picasso.get()
                .load(newsType?.imageUrl)
                .transform(CircleTransformation())
                .placeholder(placeholderDrawable)
                .error(placeholderDrawable)
                .into(findViewById<ImageView>(R.id.imageView))
        }
    }

    var hasUnseenElements: Boolean = false
    set(value) {
        field = value
        findViewById<NewsBorderView>(R.id.borderView).style = if (value) BorderStyle.Dotted else BorderStyle.Solid
    }

    var onClickListener: OnClickListener? = null

    init {
        inflate(context, R.layout.view_home_section_news_item, this)
        // The ring starts solid before any state is set.
        findViewById<NewsBorderView>(R.id.borderView).style = BorderStyle.Solid

        setOnClickListener{
            (it as View).performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // The listener receives newsType as it is at click time, which may be null.
            onClickListener?.onNewsItemViewClick(newsType)}
    }

    interface OnClickListener {
        fun onNewsItemViewClick(newsType: NewsElementType?)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        isClickable = enabled
        alpha = if (enabled) 1f else 0.5f
        // Re-enabling does not bring the dotted ring back; it stays solid until hasUnseenElements
        // is set again.
        if (!enabled) {
            findViewById<NewsBorderView>(R.id.borderView).style = BorderStyle.Solid
        }
    }
}
