/*
 * Right-icon counterpart with its own layout and styleable. Inflation into this RelativeLayout
 * comes first. XML attributes then set the text colour, size, label, icon and tint. Afterwards the
 * icon and text properties can replace the image and label.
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

class DrawableRightWithTextButton : RelativeLayout {

    var icon: Drawable? = null
        set(value) {
            field = value
            value?.let { findViewById<ImageView>(R.id.imageView).setImageDrawable(icon) }
        }

    /**
     * Only non-null values reach the TextView; assigning null clears the stored field, but the
     * label keeps showing the old string.
     */
    var text: String? = null
        set(value) {
            field = value
            value?.let { findViewById<TextView>(R.id.textView).text = value }
        }

    constructor(context: Context) : this(context, null)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        RelativeLayout.inflate(context, R.layout.view_button_drawable_right_with_text, this)
        val textView = findViewById<TextView>(R.id.textView)
        val imageView = findViewById<ImageView>(R.id.imageView)
        attrs?.let {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.DrawableRightWithTextButton)
            // Colours are read as resource references; an attribute that is present but is not a
            // reference makes getResourceId return android.R.color.white.
            if (ta.hasValue(R.styleable.DrawableRightWithTextButton_textColor)) {
                textView.setTextColor(ContextCompat.getColor(context,
                        ta.getResourceId(R.styleable.DrawableRightWithTextButton_textColor,
                                android.R.color.white)))
            }
            if (ta.hasValue(R.styleable.DrawableRightWithTextButton_textSize)) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        ta.getDimensionPixelSize(
                                R.styleable.DrawableRightWithTextButton_textSize, 20).toFloat())
            }
            // A missing text attribute yields null, which clears any text the layout defined.
            textView.text = ta.getString(R.styleable.DrawableRightWithTextButton_text)
            val iconRes = ta.getResourceId(R.styleable.DrawableRightWithTextButton_icon, 0)
            imageView.setImageDrawable(AppCompatResources.getDrawable(imageView.context, iconRes))
            if (ta.hasValue(R.styleable.DrawableRightWithTextButton_imageTint)) {
                // SRC_IN paints every opaque pixel of the icon in the tint colour while keeping
                // the icon's alpha shape.
                imageView.setColorFilter(
                        ContextCompat.getColor(context,
                                ta.getResourceId(R.styleable.DrawableRightWithTextButton_imageTint,
                                        android.R.color.white)), PorterDuff.Mode.SRC_IN)
            }
            // The TypedArray goes back to the shared pool after the last read, and it must not be
            // read after this call.
            ta.recycle()
        }
    }

}
