/*
 * A news detail card: setting newsVO renders its HTML description with bullet-point spacing and
 * labels the action button. The button is shown only when the item has a link. The header image is
 * loaded with a placeholder. Tapping the button passes the current newsVO to listener when both
 * are set.
 */
package de.alvenor.videoapp.home.views

import android.content.Context
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout

import com.squareup.picasso.Picasso

import de.telbenor.text.TextHelper
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.home.dialogs.INewsViewDialogFragment
import de.alvenor.videoapp.home.vos.NewsVO

class NewsViewItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var listener: INewsViewDialogFragment? = null

    var newsVO: NewsVO? = null
    set(value) {
        field = value
        // A null description leaves any earlier text in place.
        value?.description?.let{ html ->
            val bulletPointRadius = resources.getDimensionPixelSize(R.dimen.bulletpoint_radius)
            val bulletPointGap = resources.getDimensionPixelSize(R.dimen.bulletpoint_gap)
            findViewById<TextView>(R.id.copytextTextView).text = TextHelper.fromHtml(html, bulletPointRadius, bulletPointGap)

        }
        findViewById<Button>(R.id.newsButton).apply {
            // Either a deeplink or an external link is enough to show the button; the click
            // handler here does not look at the links itself.
            setVisible(newsVO?.deeplink != null || newsVO?.externalLink != null)
        }
        findViewById<Button>(R.id.newsButton).text = newsVO?.buttonLabel
        val placeholderDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_placeholder_mein_ye)!!
        // Unlike the other news views, this one has no circle
        // transformation.
        Picasso.get()
            .load(newsVO?.imageUrl?.takeIf { it.isNotBlank() })
            .placeholder(placeholderDrawable)
            .error(placeholderDrawable)
            .into(findViewById<ImageView>(R.id.newsImageView))
    }

    init {
        inflate(context, R.layout.view_news_view_item, this)
        findViewById<Button>(R.id.newsButton).setOnClickListener{
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // Nothing happens when newsVO is null.
            newsVO?.let { vo -> listener?.onNewsButtonClick(vo) } }
    }
}
