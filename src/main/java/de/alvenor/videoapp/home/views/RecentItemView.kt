/*
 * Round home-screen item that shows a recent-item type's title and image inside a border, which
 * turns dotted while there are unseen elements. The init block inflates the layout first, and the
 * findViewById-backed getters only work after that. Setting newsType or hasUnseenElements pushes
 * the value straight into the child views. A click on the item or on its border reports the
 * current newsType to the listener. Disabling the item dims it and resets the border to solid.
 */
package de.alvenor.videoapp.home.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout

import com.squareup.picasso.Picasso

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.picasso.transformations.CircleTransformation
import de.alvenor.videoapp.home.RecentItemType
import de.alvenor.videoapp.home.models.FirestoreRecentNewsModel
import de.alvenor.videoapp.home.models.FirestoreRecentTeachersModel
import de.alvenor.videoapp.home.models.FirestoreRecentVideosModel

import org.koin.java.KoinJavaComponent.inject

class RecentItemView : ConstraintLayout {
  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  /**
   * The models come lazily from Koin and are only read when newsType asks for an image URL.
   */
  private val recentTeachersModel: FirestoreRecentTeachersModel by inject(FirestoreRecentTeachersModel::class.java)
  private val recentVideosModel: FirestoreRecentVideosModel by inject(FirestoreRecentVideosModel::class.java)
  private val recentNewsModel: FirestoreRecentNewsModel by inject(FirestoreRecentNewsModel::class.java)

  interface OnClickListener {
    fun onRecentItemViewClicked(newsType: RecentItemType?)
  }

  var onClickListener: OnClickListener? = null

  var newsType: RecentItemType? = null
    set(value) {
      field = value
      textView.text = value?.getTitle(context)

      // A null type or null URL falls back to the placeholder drawable. While Picasso loads, the
      // shimmer placeholder shows, and a failed load shows the same fallback placeholder.
      value?.getImageUrl(recentTeachersModel, recentVideosModel, recentNewsModel)?.let { imgUrl ->
        Picasso.get().load(imgUrl)
          .placeholder(R.drawable.shimmer_circle_placeholder)
          .error(R.drawable.ic_placeholder_news)
          .transform(CircleTransformation())
          .into(imageView)
      } ?: imageView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_placeholder_news))
    }

  var hasUnseenElements = false
    set(value) {
      field = value
      borderView.style = if (value) {
        BorderStyle.Dotted
      } else {
        BorderStyle.Solid
      }
    }

  /**
   * Each access looks the child up again, because nothing is cached.
   */
  private val borderView: RecentItemBorderView
    inline get() = findViewById(R.id.borderView)
  private val textView: TextView
    inline get() = findViewById(R.id.textView)
  private val imageView: ImageView
    inline get() = findViewById(R.id.imageView)

  init {
    init()
  }

  private fun init() {
    inflate(context, R.layout.view_home_section_news_item, this)
    borderView.style = BorderStyle.Solid
    val listener = View.OnClickListener { v ->
      v.performHapticFeedback(1)
      onClickListener?.onRecentItemViewClicked(newsType)
    }
    this.setOnClickListener(listener)
    borderView.setOnClickListener(listener)
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    isClickable = enabled
    alpha = if (enabled) 1.0F else 0.5F
    // Only disabling touches the border. Enabling leaves it Solid until hasUnseenElements is set
    // again.
    if (!enabled) {
      borderView.style = BorderStyle.Solid
    }
  }
}
