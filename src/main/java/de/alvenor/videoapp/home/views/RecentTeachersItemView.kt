/*
 * Shows one recent teacher: the name, an HTML short description, a button labelled with the first
 * name in possessive form, and a round photo. Setting recentTeacherVO fills the views. The button
 * passes the current value, which may be null, to the listener.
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
import de.alvenor.videoapp.home.dialogs.INewTeachersDialogFragment
import de.alvenor.videoapp.home.vos.RecentTeacherVO

class RecentTeachersItemView : ConstraintLayout {
  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

  init {
    inflate(context, R.layout.view_recent_teachers_item, this)

    findViewById<Button>(R.id.showVideosButton).setOnClickListener {
      it.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
      listener?.onShowTeacherVideosButtonClick(this.recentTeacherVO)
    }
  }

  var listener: INewTeachersDialogFragment? = null

  /**
   * This forms the possessive for the button label: "Jonas" gives "Jonas'" and "Anna" gives
   * "Annas". An empty name gives just "s".
   */
  private fun getShowVideosButtonLabel(firstName: String): String {
    // The possessive name fills the format placeholder of the string resource.
    return String.format(
      context.getString(R.string.home_news_teachers_videos_button),
      if (firstName.lastOrNull() == 's') "$firstName'" else "${firstName}s"
    )
  }

  var recentTeacherVO: RecentTeacherVO? = null
    set(value) {
      field = value

      val nameTextView = this.findViewById<TextView>(R.id.teacherNameTextView)
      val shortDescriptionTextView = this.findViewById<TextView>(R.id.copytextTextView)
      val showVideosButton = this.findViewById<Button>(R.id.showVideosButton)
      val imageView = this.findViewById<ImageView>(R.id.teacherImageView)

      // A null value or display name clears the name text.
      nameTextView.setText(value?.displayName)

      // The description and the button label are only updated when present, so a null field keeps
      // the previous text.
      value?.shortDescription?.also { shortDescription ->
        val bulletPointRadius = resources.getDimensionPixelSize(R.dimen.bulletpoint_radius)
        val bulletPointGapWidth = resources.getDimensionPixelSize(R.dimen.bulletpoint_gap)
        shortDescriptionTextView.setText(TextHelper.fromHtml(shortDescription, bulletPointRadius, bulletPointGapWidth))
      }

      value?.firstName?.also { showVideosButton.text = this.getShowVideosButtonLabel(it) }

      val imageUrl = value?.imageUrl
      // Blank URLs get the placeholder just like null ones, so Picasso is only called with a
      // non-blank URL.
      if (imageUrl.isNullOrBlank()) {
        imageView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_placeholder_news))
      } else {
        // A shimmer circle shows while loading, and a failed load falls back to the placeholder.
        // The loaded image passes through CircleTransformation before display.
        Picasso.get().load(imageUrl)
          .placeholder(R.drawable.shimmer_circle_placeholder)
          .error(R.drawable.ic_placeholder_news)
          .transform(CircleTransformation())
          .into(imageView)
      }
    }
}
