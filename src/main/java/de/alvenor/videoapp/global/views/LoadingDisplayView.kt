/*
 * An overlay that plays a shared looping Lottie loader and fades itself in or out as isLoading
 * changes. Setting isLoading to true first attaches the cached composition and starts playback,
 * then shows the view. Setting it to false only hides the view. Fades run only while the view is
 * attached, which the attach and detach callbacks track in isAttached.
 */
package de.alvenor.videoapp.global.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.transition.Fade
import androidx.transition.TransitionManager

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath

import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.LottieAnimationModel

class LoadingDisplayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * show and hide only animate visibility changes while attached. A change made while detached
     * is applied without a transition.
     */
    private var isAttached = false

    init {
        inflate(context, R.layout.view_loading_display, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isAttached = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isAttached = false
    }

    fun setBackgroundVisibility(visibility: Int) {
        findViewById<View>(R.id.background_view)?.visibility = visibility
    }

    /**
     * Registers a color-filter callback on every Lottie layer (KeyPath "**") that tints with the
     * given color resource. With a null resource the callback returns no filter.
     */
    fun setLottieTintColor(colorRes: Int?) {
        findViewById<LottieAnimationView>(R.id.loaderAni)?.apply {
            addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER
            ) {
                colorRes?.let { colorResId ->
                    PorterDuffColorFilter(ContextCompat.getColor(context, colorResId), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
    }

    private fun setComposition() {
        val loaderAni = findViewById<LottieAnimationView>(R.id.loaderAni)
        loaderAni.apply {
            // Non-local return: if a composition is already set, the running animation is left
            // untouched.
            loaderAni.composition?.run { return }

            // If the shared loaderComposition is still null, nothing plays. A later isLoading =
            // true tries again.
            LottieAnimationModel.loaderComposition?.let {
                loaderAni.setComposition(it)
                loaderAni.repeatMode = LottieDrawable.RESTART
                loaderAni.playAnimation()
            }
        }
    }

    private fun show() {
        // Only a real visibility change starts a fade, so repeated calls do no work.
        if (visibility != View.VISIBLE) {
            if (isAttached) TransitionManager.beginDelayedTransition(this, Fade())
            visibility = View.VISIBLE
        }
    }

    private fun hide() {
        if (visibility != View.GONE) {
            if (isAttached) TransitionManager.beginDelayedTransition(this, Fade())
            visibility = View.GONE
        }
    }

    /**
     * The setter is renamed setLoadingState so it doesn't clash with the setLoading function
     * below.
     */
    @set:JvmName("setLoadingState")
    var isLoading: Boolean = false
        set(value) {
            field = value
            if (value) {
                setComposition()
                show()
            } else {
                hide()
            }
        }

    fun setLoading(loading: Boolean) {
        isLoading = loading
    }
}
