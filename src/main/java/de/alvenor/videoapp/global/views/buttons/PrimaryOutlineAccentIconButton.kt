/*
 * Outline variant built on the filled accent button's layout and styleable. After inflation and
 * attribute reading, it replaces the background drawable, tints the icon teal, switches the
 * label's text appearance and adds a start margin to the icon. These overrides run last, so they
 * win over whatever the shared layout defines. setEnabled again forwards the enabled state to the
 * background, label and icon.
 */
package de.alvenor.videoapp.global.views.buttons

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

import de.alvenor.videoapp.R

class PrimaryOutlineAccentIconButton: RelativeLayout {

    constructor(context: Context) : this(context, null)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.view_primary_accent_icon_button, this)
        val label = findViewById<TextView>(R.id.label)
        val icon = findViewById<ImageView>(R.id.icon)
        val bg = findViewById<View>(R.id.bg)

        if (attrs != null) {
            val a = getContext().obtainStyledAttributes(attrs, R.styleable.PrimaryAccentIconButton)

            label.text = a.getString(R.styleable.PrimaryAccentIconButton_label)
            val iconRes = a.getResourceId(R.styleable.PrimaryAccentIconButton_icon, 0)

            icon.setImageDrawable(AppCompatResources.getDrawable(icon.context, iconRes))
            a.recycle()
        }

        bg.background = AppCompatResources.getDrawable(context, R.drawable.teal_boarder_rounded_button)
        icon.setColorFilter(ContextCompat.getColor(context, R.color.teal))
        // Android M added the single-argument setTextAppearance, so older versions use the
        // deprecated overload that takes a context; a NoSuchMethodError is only logged, so the
        // button is still built.
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                label.setTextAppearance(R.style.PrimaryAccentText2)
            } else {
                @Suppress("DEPRECATION")
                label.setTextAppearance(context, R.style.PrimaryAccentText2)
            }
        } catch (e: NoSuchMethodError) {
            e.printStackTrace()
        }
        // The cast requires the icon's parent to be a RelativeLayout; the margin dimension is
        // truncated to whole pixels, so 12.7px becomes 12.
        val params = icon.layoutParams as LayoutParams
        params.setMargins(
                resources.getDimension(R.dimen.onboarding_register_icon_padding).toInt(), 0, 0, 0)
        icon.layoutParams = params
    }

    override fun setEnabled(enabled: Boolean) {
        val label = findViewById<TextView>(R.id.label)
        val icon = findViewById<ImageView>(R.id.icon)
        val bg = findViewById<View>(R.id.bg)

        bg.isEnabled = enabled
        label.isEnabled = enabled
        icon.isEnabled = enabled
        super.setEnabled(enabled)
    }
}
