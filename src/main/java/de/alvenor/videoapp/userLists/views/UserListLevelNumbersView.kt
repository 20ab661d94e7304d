/*
 * A LinearLayout that inflates its own layout and shows a list of levels as text in a single
 * TextView.
 */
package de.alvenor.videoapp.userLists.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import de.alvenor.videoapp.R

import java.util.ArrayList

class UserListLevelNumbersView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

  init {
    inflate(context, R.layout.view_user_list_level_numbers, this)
  }

  /**
   * Any -1 entry replaces the whole text with a fixed string. Otherwise the values are joined with
   * dashes, so [2, 3, 4] shows 2-3-4, and null clears the text.
   */
  var levels: ArrayList<Int>? = null
    set(value) {
      field = value
      val tvLevel = findViewById<TextView>(R.id.tv_level)
      if (value != null && value.contains(-1)) tvLevel.text =
        context.getString(R.string.video_list_level)
      else tvLevel.text = value?.joinToString("-")
    }

}
