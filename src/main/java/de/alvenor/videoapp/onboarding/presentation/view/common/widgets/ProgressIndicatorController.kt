package de.alvenor.videoapp.onboarding.presentation.view.common.widgets

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.IndicatorController

/**
 * A horizontal bar filled up to the selected slide. The first valueToSubtract slides are not
 * counted: with 10 slides and 3 subtracted, slide index 3 shows 1 of 7.
 */
class ProgressIndicatorController(context: Context) :
    ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal), IndicatorController {

    override var valueToSubtract: Int = 0
        set(value) {
            field = value.coerceAtLeast(0)
            max = (slideCount - field).coerceAtLeast(1)
            selectPosition(selectedIndex)
        }

    private var slideCount = 0
    private var selectedIndex = -1

    override fun newInstance(context: Context): View {
        // The bar spans its container.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return this
    }

    override fun initialize(slideCount: Int, valueToSubtract: Int) {
        this.slideCount = slideCount
        this.valueToSubtract = valueToSubtract
    }

    override fun selectPosition(index: Int) {
        selectedIndex = index
        progress = (index + 1 - valueToSubtract).coerceIn(0, max)
    }
}
