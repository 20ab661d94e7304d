/*
 * Shows slide progress as a row of dots. initialize stores slideCount and then sets
 * valueToSubtract, whose setter rebuilds the dots. selectPosition recolours them. The last
 * selected index is kept, so a rebuild keeps the highlight.
 */
package de.alvenor.videoapp.onboarding.presentation.view.common.widgets

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import de.alvenor.videoapp.R
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.IndicatorController

/**
 * A row of dots, one per slide; the dot of the selected slide is filled with the accent colour.
 * The first valueToSubtract slides get no dot.
 */
class DotIndicatorController(context: Context) : LinearLayout(context), IndicatorController {

    override var valueToSubtract: Int = 0
        set(value) {
            field = value.coerceAtLeast(0)
            // Every set rebuilds the row, so slideCount must already hold its value, as initialize
            // ensures.
            addDots()
        }

    private var slideCount = 0
    /**
     * -1 means nothing selected yet; no dot matches it, so all dots start grey.
     */
    private var selectedIndex = -1

    /**
     * Diameter in pixels: on a density 2 screen 16 px, with 8 px margin on each side.
     */
    private val dotSize = (DOT_SIZE_DP * resources.displayMetrics.density).toInt()

    override fun newInstance(context: Context): View {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        return this
    }

    override fun initialize(slideCount: Int, valueToSubtract: Int) {
        this.slideCount = slideCount
        this.valueToSubtract = valueToSubtract
    }

    private fun addDots() {
        removeAllViews()
        // 10 slides with 3 subtracted give 7 dots; fewer slides than subtracted give none.
        repeat((slideCount - valueToSubtract).coerceAtLeast(0)) {
            addView(View(context), LayoutParams(dotSize, dotSize).apply {
                setMargins(dotSize / 2, 0, dotSize / 2, 0)
            })
        }
        selectPosition(selectedIndex)
    }

    override fun selectPosition(index: Int) {
        selectedIndex = index
        for (i in 0 until childCount) {
            // Dot i stands for slide i + valueToSubtract: with 3 subtracted, slide 4 fills dot 1
            // and slides 0 to 2 fill none.
            val colorRes = if (i == index - valueToSubtract) R.color.deep_see_green else R.color.lighter_grey
            getChildAt(i).background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ContextCompat.getColor(context, colorRes))
            }
        }
    }

    private companion object {
        const val DOT_SIZE_DP = 8f
    }
}
