/*
 * Collects stateless helpers for unit conversion, HTML text, view and status bar animations, and
 * context inspection. Each method works only on its arguments, and none keeps state between calls.
 * Status bar and text switcher changes are deferred with post, so they run later on the view's UI
 * thread queue. updateStatusBar relies on a color and icon flags that the caller saved earlier, so
 * a later reset can restore them.
 */
package de.alvenor.videoapp.global.helper

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import de.alvenor.videoapp.R

object ViewUtils {

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 10 sp at
     * scaledDensity 1.75 gives 17.5 + 0.5, which becomes 18.
     */
    fun sp2px(context: Context, spValue: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (spValue * fontScale + 0.5f).toInt()
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline without rounding, so 10 on a 480 dpi screen
     * gives 30.0.
     */
    fun convertDpToPixel(dbValue: Float, context: Context): Float {
        val resources = context.resources
        val metrics = resources.displayMetrics
        return dbValue * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    /**
     * Divides by scaledDensity, so the result follows the user's font scale as well as the screen
     * density.
     */
    fun pixelsToSp(pxValue: Float, context: Context): Float {
        val scale = context.resources.displayMetrics.scaledDensity
        return pxValue / scale
    }

    /**
     * A null text yields an empty Spanned; API 24 and above pass the legacy mode flag, while older
     * releases use the single-argument call.
     */
    fun getSpanned(text: String?): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text ?: "", Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(text ?: "")
        }
    }

    /**
     * Cancelling first lets the new target alpha replace any running fade, and the listener
     * removes itself on end or cancel so it does not fire for later animations on the same view.
     */
    fun animateAlpha(view: View, targetAlpha: Float, duration: Long = 300) {
        view.animate().cancel()
        view.animate()
            .setDuration(duration)
            .alpha(targetAlpha)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    view.animate().setListener(null)
                }

                override fun onAnimationEnd(animation: Animator) {
                    view.animate().setListener(null)
                }
            })
    }

    /**
     * True only when tablet resources apply and the screen is at least xhdpi (320 dpi).
     */
    fun shouldUseHighResImage(context: Context): Boolean {
        return context.resources.getBoolean(R.bool.is_tablet) && context.resources.displayMetrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH
    }

    /**
     * Each animator calls setBackgroundColor on its view, and ArgbEvaluator interpolates the ints
     * per color channel; both share one duration and start together.
     */
    fun animateColorChange(toolbar: View, separatorView: View, startColor: Int, endColor: Int, startSepColor: Int, endSepColor: Int, animationDuration: Long = 400) {
        val colorAnimation = ObjectAnimator.ofInt(toolbar, "backgroundColor", startColor, endColor)
        colorAnimation.duration = animationDuration
        colorAnimation.setEvaluator(ArgbEvaluator())
        colorAnimation.interpolator = FastOutSlowInInterpolator()

        val colorAnimationSep = ObjectAnimator.ofInt(separatorView, "backgroundColor", startSepColor, endSepColor)
        colorAnimationSep.duration = animationDuration
        colorAnimationSep.setEvaluator(ArgbEvaluator())
        colorAnimationSep.interpolator = FastOutSlowInInterpolator()

        colorAnimation.start()
        colorAnimationSep.start()
    }

    /**
     * Falls back to the app background color when the background is not a plain ColorDrawable, for
     * example a gradient or null.
     */
    fun getCurrentBackgroundColor(view: View): Int {
        return (view.background as? ColorDrawable)?.color
                ?: ContextCompat.getColor(view.context, R.color.colorBackground)
    }

    /**
     * Without reset, it animates from previousStatusBarColor to targetColor, or stays at the
     * previous color when targetColor is null; with reset, it animates from the window's current
     * color back to previousStatusBarColor.
     */
    fun updateStatusBar(activity: Activity?, window: Window?,
                        resetStatusBar: Boolean, previousStatusBarColor: Int, previousStatusBarIconColorStatus: Int,
                        targetColor: Int? = null, animationDuration: Long = 500L) {
        window?.decorView?.post {
            // The comparison with false also skips the block when the activity is null, and a
            // finishing activity is left alone because the posted block can run late.
            if (activity?.isFinishing == false) {
                // restore the previous icon flags on reset, otherwise switch to dark status bar icons
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    window.decorView.systemUiVisibility = if (!resetStatusBar) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else previousStatusBarIconColorStatus
                } else {
                    // Below API 23 no icon flags are changed, and the window is only set to draw
                    // its own status bar background so statusBarColor takes effect.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                }
                val startColor = if (!resetStatusBar) previousStatusBarColor else window.statusBarColor
                val endColor = if (!resetStatusBar && targetColor != null) targetColor else previousStatusBarColor
                val statusColorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), startColor, endColor)
                statusColorAnimation.duration = animationDuration
                statusColorAnimation.addUpdateListener { animator -> window.statusBarColor = animator.animatedValue as Int }
                // The check compares the window's current color, not startColor, with the end
                // color; for example, with reset false and no targetColor, both ends equal the
                // previous color, so an animation starts only if the window shows something else.
                if (window.statusBarColor != endColor) {
                    statusColorAnimation.start()
                }
            }
        }
    }

    /**
     * The current child is read before posting; because layout runs after this block, the width
     * set after requestLayout is still used.
     */
    fun adjustTextSwitcherWidth(expandingTextSwitcher: TextSwitcher) {
        val textView = expandingTextSwitcher.currentView as TextView
        expandingTextSwitcher.post {
            val textWidth = getTextWidth(textView)
            expandingTextSwitcher.requestLayout()
            expandingTextSwitcher.layoutParams.width = textWidth
        }
    }

    /**
     * Adds 20 percent plus one pixel to the measured width, so a 100 px string gives 121; if
     * getTextBounds is unavailable, the empty bounds give 1.
     */
    private fun getTextWidth(textView: TextView): Int {
        val p = textView.paint
        val bounds = Rect()
        try {
            val text = textView.text.toString()
            p.getTextBounds(text, 0, text.length, bounds)
        } catch (e: NoSuchMethodError) {
            e.printStackTrace()
        }

        return (bounds.width() * 1.2).toInt() + 1
    }

    /**
     * Replaces all system UI visibility flags with the light status bar flag alone, and color is a
     * color resource id.
     */
    fun setStatusBarColor(activity: Activity?, color: Int) {
        if(activity == null) return
        val window = activity.window
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = ContextCompat.getColor(activity, color)
    }

    fun setStatusBarColor(dialog: DialogFragment?, colorRes: Int) {
        // Returns quietly when the fragment, its dialog or the dialog's window is missing.
        val fragmentDialog = dialog?.dialog ?: return
        val window = fragmentDialog.window ?: return
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = ContextCompat.getColor(dialog.context!!, colorRes)
    }

    /**
     * Walks down through ContextWrapper layers until it finds an AppCompatActivity; any other
     * chain ends false.
     */
    fun isUIContext(context: Context): Boolean {
        var currentContext = context
        while (currentContext is ContextWrapper) {
            if (currentContext is AppCompatActivity) {
                return true
            }
            currentContext = currentContext.baseContext
        }
        return false
    }


}
