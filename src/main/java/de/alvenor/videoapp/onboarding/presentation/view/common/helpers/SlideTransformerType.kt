package de.alvenor.videoapp.onboarding.presentation.view.common.helpers

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

/**
 * How the intro slides move while the pager scrolls. position is -1 for the slide left of the
 * current one, 0 for the current one and 1 for the one to the right.
 */
sealed class SlideTransformerType : ViewPager.PageTransformer {

    /**
     * The slide moves with the pager while its content lags behind by the given factor.
     */
    class Parallax(private val factor: Float = 0.5f) : SlideTransformerType() {
        override fun transformPage(page: View, position: Float) {
            if (position <= -1f || position >= 1f) return
            val content = page as? ViewGroup ?: return
            for (i in 0 until content.childCount) {
                content.getChildAt(i).translationX = -position * page.width * factor
            }
        }
    }

    /**
     * The slides stay in place and cross-fade.
     */
    object Fade : SlideTransformerType() {
        override fun transformPage(page: View, position: Float) {
            if (position <= -1f || position >= 1f) {
                page.alpha = 0f
            } else {
                page.translationX = -position * page.width
                page.alpha = 1f - abs(position)
            }
        }
    }
}
