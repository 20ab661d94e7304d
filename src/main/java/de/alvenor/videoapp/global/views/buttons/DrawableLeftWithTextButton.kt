/*
 * Compound button that inflates an image-plus-text layout into this RelativeLayout, styles it once
 * from XML attributes in the constructor, and lets callers replace icon and text later through two
 * properties. The constructor and both property setters look up the same child ids, imageView and
 * textView. Inflation therefore runs first in the constructor, and the layout must supply those
 * ids before any setter is used.
 */
package de.alvenor.videoapp.global.views.buttons

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

import de.alvenor.videoapp.R

class DrawableLeftWithTextButton : RelativeLayout {

    /**
     * Setting null stores null but leaves the image currently shown in place; the text property
     * behaves the same way.
     */
    var icon: Drawable? = null
        set(value) {
            field = value
            value?.let { findViewById<ImageView>(R.id.imageView).setImageDrawable(icon) }
        }

    var text: String? = null
        set(value) {
            field = value
            value?.let { findViewById<TextView>(R.id.textView).text = value }
        }

    /**
     * Delegates with null attributes, so the styling block is skipped and the layout's own
     * defaults stay.
     */
    constructor(context: Context) : this(context, null)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        RelativeLayout.inflate(context, R.layout.view_button_drawable_left_with_text, this)
        val textView = findViewById<TextView>(R.id.textView)
        val imageView = findViewById<ImageView>(R.id.imageView)

        attrs?.let {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.DrawableLeftWithTextButton)

            if (ta.hasValue(R.styleable.DrawableLeftWithTextButton_textColor)) {
                textView.setTextColor(ContextCompat.getColor(context,
                        ta.getResourceId(R.styleable.DrawableLeftWithTextButton_textColor,
                                android.R.color.white)))
            }
            if (ta.hasValue(R.styleable.DrawableLeftWithTextButton_textSize)) {
                // getDimensionPixelSize has already converted sp or dp to pixels, so the size is
                // applied as raw pixels: 16sp at a density scale of 2 gives 32px, which
                // COMPLEX_UNIT_PX keeps at 32 instead of scaling it again.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        ta.getDimensionPixelSize(
                                R.styleable.DrawableLeftWithTextButton_textSize, 20).toFloat())
            }
            textView.text = ta.getString(R.styleable.DrawableLeftWithTextButton_text)
            val iconRes = ta.getResourceId(R.styleable.DrawableLeftWithTextButton_icon, 0)
            // A zero id means no icon attribute was given, so the image defined in the layout is
            // kept.
            if (iconRes != 0) imageView.setImageDrawable(AppCompatResources.getDrawable(imageView.context, iconRes))
            if (ta.hasValue(R.styleable.DrawableLeftWithTextButton_imageTint)) {
                imageView.setColorFilter(
                        ContextCompat.getColor(context,
                                ta.getResourceId(R.styleable.DrawableLeftWithTextButton_imageTint,
                                        android.R.color.white)), PorterDuff.Mode.SRC_IN)
            }
            ta.recycle()
        }
    }

}
