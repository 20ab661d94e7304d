/*
 * Slide indicator contract: initialize with a slide count, select an index, create its view.
 */
package de.alvenor.videoapp.onboarding.presentation.view.common.helpers

import android.content.Context
import android.view.View

interface IndicatorController {
    var valueToSubtract: Int
    fun initialize(slideCount: Int, valueToSubtract: Int = 0)
    fun selectPosition(index: Int)
    fun newInstance(context: Context): View
}
