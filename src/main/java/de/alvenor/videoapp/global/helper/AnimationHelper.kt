/*
 * Slides a set of views vertically while fading a window-background-coloured tint over every
 * ImageView inside them, then reports when the motion ends. animateWaveViews chooses durations and
 * start and end offsets from the direction and runs one AnimatorSet per view. Only the last view's
 * set carries the completion callback. Heights are converted from pixels to dp, combined, and then
 * scaled back to pixels by density. applyTintToImageViews walks view groups recursively.
 */
package de.alvenor.videoapp.global.helper

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import de.alvenor.videoapp.R

object AnimationHelper {

    /**
     * views must be non-empty and contain at least one direct ImageView, or first() throws. The
     * ImageView's parent should already be measured. Gravity.BOTTOM slides in from above the
     * screen to rest; any other value slides up from rest off the top.
     */
    internal fun animateWaveViews(
        direction: Int,
        vararg views: View,
        onAnimationEnd: () -> Unit = {}

    ) {
        val secondAnimationInBetweenDuration: Long

        val firstAnimationDuration: Long

        val firstView = views.first()
        val context = firstView.context
        val statusBarHeightPx = getStatusBarHeight(context)
        val statusBarHeightDp = pxToDp(context, statusBarHeightPx)
        // Extra margin of twice the status bar height; for example, a 24 dp bar gives 48 dp.
        val safetyAreaInDp = statusBarHeightDp * 2

        // The move and the tint run together, so the longer one sets the total time: 900 ms for
        // BOTTOM and 300 ms otherwise.
        if (direction == Gravity.BOTTOM) {
            firstAnimationDuration = 600L
            secondAnimationInBetweenDuration = 900L
        }else{
            firstAnimationDuration = 300L
            secondAnimationInBetweenDuration = 300L
        }

        val displayMetrics = Resources.getSystem().displayMetrics
        val screenHeightPX = displayMetrics.heightPixels
        val screenHeight = pxToDp(firstView.context, screenHeightPX)

        val imageViews = arrayListOf<View>()
        for (imgV in views) {
            if (imgV is ImageView) {
                imageViews.add(imgV)
            }
        }

        // The measured height of the first ImageView's parent is part of the exit distance.
        val parentView = imageViews.first().parent as View
        val parentViewHeight = pxToDp(context, parentView.measuredHeight)

        // Wave height relative to the screen height
        val childViewHeight = ResourcesCompat.getFloat(context.resources, R.dimen.login_wave_view_relative_height) * screenHeight

        // BOTTOM starts one full screen height above rest, in pixels; other directions start at
        // rest.
        val moveFromY = if (direction == Gravity.BOTTOM) -screenHeightPX.toFloat() else 0f

        // Exit target, for example a 300 dp parent, a 200 dp wave and a 48 dp margin at density 2:
        // -(300+200+48)×2 = -1096 px.
        val moveToY = if (direction == Gravity.BOTTOM) {
            0f
        } else {
            (-parentViewHeight - (childViewHeight) - (
                safetyAreaInDp)) * context.resources.displayMetrics.density
        }

        val toColor = ContextCompat.getColor(context, R.color.colorWindowBackground)

        for (view in views) {
            // Reset initial position
            view.clearAnimation()
            // Placing the view at the start before animating avoids a jump on the first frame.
            view.translationY = moveFromY

            // Move the view vertically from moveFromY to moveToY
            val moveAnimation = ObjectAnimator.ofFloat(view, "translationY", moveFromY, moveToY)
            moveAnimation.duration = firstAnimationDuration

            // Tint animation fading the window background color in or out
            val animator = ValueAnimator.ofFloat(0f,1f)
            animator.duration = secondAnimationInBetweenDuration
            // Reapplied on every frame: with BOTTOM the alpha goes from 255 to 0 as the view
            // arrives, and otherwise from 0 to 255 as it leaves.
            animator.addUpdateListener { value ->
                var animatedValue = value.animatedFraction
                // Reverse the tint direction when sliding in from the top
                if (direction == Gravity.BOTTOM) {
                    animatedValue = 1 - value.animatedFraction
                }
                applyTintToImageViews(view, animatedValue, toColor)
            }

            val animatorSet = AnimatorSet()
            animatorSet.playTogether(moveAnimation, animator)

            // An interpolator set on the AnimatorSet applies to both child animations.
            animatorSet.interpolator = AccelerateDecelerateInterpolator() // For smooth movement
            // Each set starts in the same pass with the same durations, so the last view's end
            // marks the end of the whole group and the callback fires once.
            if (view == views.last()) {
                animatorSet.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Notify when the animation ends
                        onAnimationEnd.invoke()
                    }
                })
            }
            animatorSet.start()
        }
    }

    /**
     * Views that are neither ImageView nor ViewGroup are left untouched.
     */
    private fun applyTintToImageViews(view: View, animatedFraction: Float, color: Int) {
        if (view is ImageView) {
            // For example, fraction 0.5 gives alpha 127; SRC_ATOP paints the color only over the
            // image's opaque pixels.
            val alpha = (255 * animatedFraction).toInt()
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            val changedColor = Color.argb(alpha, red, green, blue)

            // Apply a color filter to the view
            val colorFilter = PorterDuffColorFilter(changedColor, PorterDuff.Mode.SRC_ATOP)
            view.colorFilter = colorFilter
        } else if (view is ViewGroup) {
            // Iterate through ViewGroup and set the color filter for all ImageViews within
            for (i in 0 until view.childCount) {
                val childView = view.getChildAt(i)
                applyTintToImageViews(childView, animatedFraction, color)
            }
        }
    }

    /**
     * Divides by the screen density, for example 1080 px at density 3 gives 360 dp.
     */
    fun pxToDp(context: Context, px: Int): Float {
        val densityDpi = context.resources.displayMetrics.density
        return px.toFloat() / densityDpi.toFloat()
    }


    /**
     * Returns 0 when the platform has no status_bar_height dimension.
     */
    fun getStatusBarHeight(context: Context): Int {
        var height = 0
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            height = context.resources.getDimensionPixelSize(resourceId)
        }
        return height
    }

}
