package de.alvenor.videoapp.onboarding.presentation.view.common.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import androidx.viewpager.widget.ViewPager

import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.IntroViewPagerListener
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.PagerScrollerCustomDuration
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.SlideTransformerType

import kotlin.math.abs

/**
 * The intro's pager. Before a swipe moves a slide it asks the listener: whether swiping is on at
 * all, and whether the slide may be left in that direction. A swipe past the last (first) slide
 * is reported as a try to fling to the first (last) one.
 */
class SlidesViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    private var pageRequestedListener: IntroViewPagerListener? = null
    private var customScroller: PagerScrollerCustomDuration? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var touchStartX = 0f
    private var isGestureBlocked = false
    private var isDirectionChecked = false

    val isFirstSlide: Boolean
        get() = currentItem == 0

    fun isLastSlide(slideCount: Int): Boolean = currentItem == slideCount - 1

    /**
     * Positions outside 0 until slideCount are ignored.
     */
    fun goToSlide(slideCount: Int, position: Int) {
        if (position in 0 until slideCount) {
            currentItem = position
        }
    }

    fun goToFirstSlide() {
        currentItem = 0
    }

    fun goToPreviousSlide() {
        currentItem -= 1
    }

    fun goToNextSlide() {
        currentItem += 1
    }

    fun setOnPageRequestedListener(listener: IntroViewPagerListener?) {
        pageRequestedListener = listener
    }

    /**
     * Slide changes take factor times their usual time. ViewPager keeps its Scroller private, so
     * ours is put in its place.
     */
    fun setScrollDurationFactor(factor: Double) {
        val scroller = customScroller ?: PagerScrollerCustomDuration(context, DecelerateInterpolator()).also {
            ViewPager::class.java.getDeclaredField("mScroller").apply { isAccessible = true }.set(this, it)
            customScroller = it
        }
        scroller.scrollDurationFactor = factor
    }

    fun setIntroSlideTransformer(transformerType: SlideTransformerType) {
        when (transformerType) {
            is SlideTransformerType.Parallax -> setPageTransformer(true, ParallaxTransformer())
            SlideTransformerType.Fade -> setPageTransformer(true, FadeTransformer())
            else -> setPageTransformer(false, null)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return isSwipeAllowed(ev) && super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return isSwipeAllowed(ev) && super.onTouchEvent(ev)
    }

    /**
     * Decides once per gesture, at its first move beyond the touch slop.
     */
    private fun isSwipeAllowed(ev: MotionEvent): Boolean {
        val listener = pageRequestedListener ?: return true
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = ev.x
                isDirectionChecked = false
                isGestureBlocked = !listener.onCanChangeSlidePerSwipe()
            }
            MotionEvent.ACTION_MOVE -> if (!isGestureBlocked && !isDirectionChecked) {
                val dx = ev.x - touchStartX
                if (abs(dx) > touchSlop) {
                    isDirectionChecked = true
                    isGestureBlocked = if (dx < 0) !canSwipeToNext(listener) else !canSwipeToPrevious(listener)
                }
            }
        }
        return !isGestureBlocked
    }

    private fun canSwipeToNext(listener: IntroViewPagerListener): Boolean {
        if (currentItem >= (adapter?.count ?: 0) - 1) {
            listener.onTryToFlingToFirstSlide()
            return true
        }
        if (!listener.onCanRequestNextSlide()) {
            listener.onIllegallyRequestedNextSlide()
            return false
        }
        return true
    }

    private fun canSwipeToPrevious(listener: IntroViewPagerListener): Boolean {
        if (currentItem <= 0) {
            listener.onTryToFlingToLastSlide()
            return true
        }
        if (!listener.onCanRequestPreviousSlide()) {
            listener.onIllegallyRequestedPreviousSlide()
            return false
        }
        return true
    }

    /**
     * Slides stay in place and cross-fade.
     */
    private class FadeTransformer : PageTransformer {
        override fun transformPage(page: View, position: Float) {
            page.translationX = -position * page.width
            page.alpha = if (position <= -1f || position >= 1f) 0f else 1f - abs(position)
        }
    }

    /**
     * A slide's content moves at half the speed of the slide itself.
     */
    private class ParallaxTransformer : PageTransformer {
        override fun transformPage(page: View, position: Float) {
            if (page !is ViewGroup || position <= -1f || position >= 1f) return
            for (i in 0 until page.childCount) {
                page.getChildAt(i).translationX = -position * page.width * PARALLAX_FACTOR
            }
        }
    }

    private companion object {
        const val PARALLAX_FACTOR = 0.5f
    }
}
