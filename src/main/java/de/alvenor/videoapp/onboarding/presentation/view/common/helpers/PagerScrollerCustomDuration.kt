package de.alvenor.videoapp.onboarding.presentation.view.common.helpers

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

/**
 * A factor of 1.0 keeps scroll durations unchanged.
 */
private const val DEFAULT_SCROLL_DURATION_FACTOR = 1.0

/**
 * Scroller for a ViewPager whose page changes take scrollDurationFactor times their usual time.
 */
class PagerScrollerCustomDuration(context: Context, interpolator: Interpolator?) : Scroller(context, interpolator) {

    var scrollDurationFactor = DEFAULT_SCROLL_DURATION_FACTOR

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        super.startScroll(startX, startY, dx, dy, (duration * scrollDurationFactor).toInt())
    }
}
