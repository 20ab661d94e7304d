/*
 * Filled accent button with a label and an icon. The constructor inflates the layout and, when XML
 * attributes exist, sets the label text and the icon. setEnabled pushes the enabled state down to
 * the background, label and icon.
 */
package de.alvenor.videoapp.global.views.buttons

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import de.alvenor.videoapp.R

class PrimaryAccentIconButton : RelativeLayout {

    constructor(context: Context) : this(context, null)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.view_primary_accent_icon_button, this)
        if (attrs != null) {
            val label = findViewById<TextView>(R.id.label)
            val icon = findViewById<ImageView>(R.id.icon)
            val a = getContext().obtainStyledAttributes(attrs, R.styleable.PrimaryAccentIconButton)
            label.text = a.getString(R.styleable.PrimaryAccentIconButton_label)
            val iconRes = a.getResourceId(R.styleable.PrimaryAccentIconButton_icon, 0)

            icon.setImageDrawable(AppCompatResources.getDrawable(icon.context, iconRes))
            a.recycle()
        }
    }

    /**
     * Android does not pass enabled state on to child views, so each child is set before the
     * container itself, and any state-based styling on them follows the button.
     */
    override fun setEnabled(enabled: Boolean) {
        val bg = findViewById<View>(R.id.bg)
        val label = findViewById<TextView>(R.id.label)
        val icon = findViewById<ImageView>(R.id.icon)
        bg.isEnabled = enabled
        label.isEnabled = enabled
        icon.isEnabled = enabled
        super.setEnabled(enabled)
    }
}
