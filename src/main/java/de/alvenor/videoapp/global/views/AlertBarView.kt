/*
 * Shows an error message in a bar that slides in and out along the Y axis and hides itself five
 * seconds after being shown. Assigning error drives everything: non-empty text shows the bar and
 * restarts the timer, while null or empty text hides it. Tapping the bar toggles it and restarts
 * the timer whenever it reopens. Show and hide do nothing while the view is detached, so they rely
 * on the attach callbacks keeping the flag current.
 */
package de.alvenor.videoapp.global.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.TransitionManager

import com.google.android.material.transition.MaterialSharedAxis

import de.alvenor.videoapp.R

class AlertBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var error: String? = null
        set(value) {
            field = value
            // Null and empty are treated alike, so assigning an empty string hides the bar instead
            // of showing a blank one.
            if (value.isNullOrEmpty()) {
                hide()
            } else {
                show()
                startTimer()
            }
            // The label is written after the visibility change and falls back to an empty string
            // for null.
            findViewById<TextView>(R.id.errorLabel).text = error ?: ""
        }

    private var isAttached = false

    // region - Timer -----------------------------------------------------------------------------

    // The timer handler that closes an alert bar view after a certain period of time.
    private val hideHandler = Handler(Looper.getMainLooper())

    // The runnable for hiding.
    private val hideRunnable = Runnable { hide() }

    // endregion

    init {

        inflate(context, R.layout.view_alert_bar, this)

        setOnClickListener { view ->
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            toggleVisibility()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isAttached = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isAttached = false
    }

    private fun toggleVisibility() {
        if (visibility != View.VISIBLE) {
            show()
            startTimer()
        } else {
            hide()
        }
    }

    private fun startTimer() {
        // Removing the pending runnable first means a second error resets the countdown to five
        // seconds from the latest one instead of stacking hides.
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, 5_000L)
    }

    private fun show() {
        // Before attachment an assigned error updates the label but leaves visibility unchanged.
        if (!isAttached) return
        if (visibility != View.VISIBLE) {
            val transition = MaterialSharedAxis(MaterialSharedAxis.Y, false)
            TransitionManager.beginDelayedTransition(this, transition)

            visibility = View.VISIBLE
        }
    }

    private fun hide() {
        if (!isAttached) return
        if (visibility != View.GONE) {
            val transition = MaterialSharedAxis(MaterialSharedAxis.Y, true)
            TransitionManager.beginDelayedTransition(this, transition)

            visibility = View.GONE
        }
    }

}
