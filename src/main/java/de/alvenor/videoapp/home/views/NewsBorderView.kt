/*
 * An image view whose picture follows a border style: setting style loads that style's drawable
 * resource, or clears the image when the style has none.
 */
package de.alvenor.videoapp.home.views

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class NewsBorderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    var style: BorderStyle = BorderStyle.Solid
    set(value) {
        field = value
        value.drawable?.let{ setImageResource(it)} ?: setImageDrawable(null)
    }
}
