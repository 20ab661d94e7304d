/*
 * Shows one recent news entry: an HTML description, a link button and a rectangular image. Setting
 * newsVO fills the views. Pressing the button hands the current value to the listener and does
 * nothing while newsVO is null.
 */
package de.alvenor.videoapp.home.views

import android.content.Context
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import de.telbenor.text.TextHelper
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.loadRectImage
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.home.dialogs.IRecentNewsDialogFragment
import de.alvenor.videoapp.home.vos.RecentNewsVO

class RecentNewsItemView : ConstraintLayout {
  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

  init {
    inflate(context, R.layout.view_recent_news_item, this)

    this.findViewById<Button>(R.id.newsButton).setOnClickListener {
      it.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
      newsVO?.also { vo ->
        this.listener?.onNewsButtonClick(vo)
      }
    }
  }

  var listener: IRecentNewsDialogFragment? = null

  var newsVO: RecentNewsVO? = null
    set(value) {
      field = value

      val generalHtmlVO = value?.description
      // A null description leaves the previous text in place, while the button and the image are
      // updated every time.
      if (generalHtmlVO != null) {
        // Pixel sizes for the bullet points that fromHtml draws in HTML lists.
        val bulletPointRadius = resources.getDimensionPixelSize(R.dimen.bulletpoint_radius)
        val bulletPointGapWidth = resources.getDimensionPixelSize(R.dimen.bulletpoint_gap)
        findViewById<TextView>(R.id.copytextTextView).text = TextHelper.fromHtml(generalHtmlVO, bulletPointRadius, bulletPointGapWidth)
      }

      val newsButton = findViewById<Button>(R.id.newsButton)
      // The button is visible when either link is set, and a null newsVO hides it.
      newsButton.setVisible(value?.deeplink != null || value?.externalLink != null)
      newsButton.text = value?.buttonLabel
      val newsImageView = findViewById<ImageView>(R.id.newsImageView)
      newsImageView.loadRectImage(value?.imageUrl)
    }
}
