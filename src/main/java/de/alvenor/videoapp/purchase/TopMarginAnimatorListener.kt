/*
 * Detaches every update listener from the stored animator once an animation is cancelled or ends,
 * so no update callbacks keep running after it stops.
 */
package de.alvenor.videoapp.purchase

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator

class TopMarginAnimatorListener(private val valueAnimator: ValueAnimator): AnimatorListenerAdapter() {
    override fun onAnimationCancel(animation: Animator) {
        valueAnimator.removeAllUpdateListeners()
    }

    override fun onAnimationEnd(animation: Animator) {
        valueAnimator.removeAllUpdateListeners()
    }
}
