/*
 * A teacher card: setting newsTeacherVO fills the name, renders the HTML short description with
 * bullet-point radius and gap taken from resources, labels the button with the possessive of the
 * first name, and loads a round portrait. The button label comes from a string resource formatted
 * with that possessive. Tapping the button gives haptic feedback and hands the current
 * newsTeacherVO, which may be null, to listener.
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
import de.alvenor.videoapp.global.picasso.transformations.CircleTransformation
import de.alvenor.videoapp.home.dialogs.INewsTeachersDialogFragment
import de.alvenor.videoapp.home.vos.NewsTeacherVO

class NewsTeachersItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var listener: INewsTeachersDialogFragment? = null

    var newsTeacherVO: NewsTeacherVO? = null
    set(value) {
        field = value
        findViewById<TextView>(R.id.teacherNameTextView).text = newsTeacherVO?.displayName
        // A null VO or description skips this block, so the text view keeps any earlier copy text;
        // the button label is likewise kept when firstName is null.
        newsTeacherVO?.shortDescription?.let{ html ->
            val bulletPointRadius = resources.getDimensionPixelSize(R.dimen.bulletpoint_radius)
            val bulletPointGap = resources.getDimensionPixelSize(R.dimen.bulletpoint_gap)
            findViewById<TextView>(R.id.copytextTextView).text = TextHelper.fromHtml(html, bulletPointRadius, bulletPointGap)
        }
        newsTeacherVO?.firstName?.let{ findViewById<Button>(R.id.showVideosButton).text =  getShowVideosButtonLabel(it)}
        val placeholderDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_placeholder_news)!!
        // With a blank or missing URL the placeholder is set directly, so an earlier portrait does
        // not stay visible.
        if (newsTeacherVO?.imageUrl.isNullOrBlank().not()) {
            Picasso.get()
                .load(newsTeacherVO?.imageUrl)
                .transform(CircleTransformation())
                .placeholder(placeholderDrawable)
                .error(placeholderDrawable)
                .into(findViewById<ImageView>(R.id.teacherImageView))
        } else {
            findViewById<ImageView>(R.id.teacherImageView).setImageDrawable(placeholderDrawable)
        }
    }

    init {
        inflate(context, R.layout.view_news_teachers_item, this)
        findViewById<Button>(R.id.showVideosButton).setOnClickListener{
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // Without a listener a tap only produces the haptic feedback.
            listener?.onShowTeacherVideosButtonClick(newsTeacherVO)}
    }

    // Possessive form: names ending in 's' only get an apostrophe
    private fun getShowVideosButtonLabel(namePart: String):String{
        // An empty namePart is treated like a name not ending in 's'. For example,
        // "Anna" becomes "Annas" and "Klaus" becomes "Klaus'".
        val tempName = if(namePart.lastOrNull() == 's') "${namePart}'" else "${namePart}s"
        // tempName fills the format argument of the button's string resource.
        return String.format(context.getString(R.string.home_news_teachers_videos_button), tempName)
    }
}
