/*
 * Outline button with a label and an icon. The layout is inflated into this RelativeLayout, and
 * XML attributes, when present, set the label text and icon. setEnabled forwards the enabled state
 * to the background, label and icon before updating itself.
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

class PrimaryOutlineIconButton : RelativeLayout {

    constructor(context: Context) : this(context, null)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.view_primary_outline_icon_button, this)
        if (attrs != null) {
            // Children are looked up only inside this branch, so a button built from code without
            // attributes keeps the layout's own label and icon.
            val a = getContext().obtainStyledAttributes(attrs, R.styleable.PrimaryOutlineIconButton)

            val label = findViewById<TextView>(R.id.label)
            val icon = findViewById<ImageView>(R.id.icon)
            label.text = a.getString(R.styleable.PrimaryOutlineIconButton_label)
            val iconRes = a.getResourceId(R.styleable.PrimaryOutlineIconButton_icon, 0)

            icon.setImageDrawable(AppCompatResources.getDrawable(icon.context, iconRes))
            a.recycle()
        }
    }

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
