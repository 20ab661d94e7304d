/*
 * Image view whose picture follows its border style. Setting the style loads that style's
 * drawable, or clears the image when the style has none.
 */
package de.alvenor.videoapp.home.views

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class RecentItemBorderView : AppCompatImageView {
  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  /**
   * The initial Solid value is assigned without running the setter, so the image stays as the
   * layout set it until style is assigned.
   */
  var style = BorderStyle.Solid
    set(value) {
      val drawable = value.drawable
      field = if (drawable != null) {
        setImageResource(drawable)
        value
      } else {
        setImageDrawable(null)
        value
      }
    }
}
