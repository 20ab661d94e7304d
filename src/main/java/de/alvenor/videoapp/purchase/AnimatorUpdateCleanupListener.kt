/*
 * Clears every update listener from the ValueAnimator passed to the constructor, not the
 * callback's animation argument, once an animation is canceled or ends.
 */
package de.alvenor.videoapp.purchase

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator

class AnimatorUpdateCleanupListener(private val valueAnimator: ValueAnimator) : AnimatorListenerAdapter() {

	override fun onAnimationCancel(animation: Animator) {
		valueAnimator.removeAllUpdateListeners()
	}

	override fun onAnimationEnd(animation: Animator) {
		valueAnimator.removeAllUpdateListeners()
	}
}
