/*
 * An empty-state panel with a headline, a subline, a standalone subline, an icon and an optional
 * button, all inflated from one layout. Each property setter writes straight into its child view
 * and sets that view's visibility. The layout changes only when a property is assigned.
 */
package de.alvenor.videoapp.global.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.setVisibleByInvisible

class NoEntriesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    init {
        inflate(context, R.layout.view_no_entries, this)
    }

    /**
     * The default text from resources is stored without running the setter, so the headline view
     * keeps its layout text until this property is assigned.
     */
    var noEntriesHeadline: String = context.getString(R.string.downloads_no_entries_headline)
        set(value) {
            field = value
            findViewById<TextView>(R.id.headline).apply {
                setVisibleByInvisible(noEntriesHeadline.isNotEmpty())
                text = noEntriesHeadline
            }
        }

    var noEntriesSubline: String? = null
        set(value) {
            field = value
            findViewById<TextView>(R.id.subline).apply {
                text = value
                // Only a blank non-null string hides the subline. A null value leaves it visible
                // with empty text.
                visibility = if (value?.isBlank() != true) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }

    var noEntriesOnlyShownSubline: String? = null
        set(value) {
            field = value
            findViewById<TextView>(R.id.only_subline).apply {
                text = value
                // Same rule as the subline: null stays visible, and only a blank string hides it.
                visibility = if (value?.isBlank() != true) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }

    var noEntriesIcon: Drawable? = null
        set(value) {
            field = value

            findViewById<ImageView>(R.id.iconImageView).setImageDrawable(value)
        }

    var noEntriesButton: String? = null
        set(value) {
            field = value
            findViewById<Button>(R.id.button).apply {
                text = value
                // Unlike the sublines, the button is hidden for null text as well as blank text.
                visibility = if (!value.isNullOrBlank()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }

    /**
     * Looked up on each access, so callers can attach a click listener to the same button this
     * view shows and hides.
     */
    val button: Button
        get() = findViewById(R.id.button)
}
