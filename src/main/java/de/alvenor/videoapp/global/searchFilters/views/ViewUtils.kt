/*
 * Stateless helpers for views: sp, dp and pixel conversions from the context's display metrics,
 * HTML parsing chosen by Android version, and an alpha fade; calls need no order.
 */
package de.alvenor.videoapp.global.searchFilters.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.DisplayMetrics
import android.view.View

object ViewUtils {
    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel, e.g. 10sp at
     * scaled density 1.75 gives 17.5 + 0.5, so 18.
     */
    fun sp2px(context: Context, spValue: Float): Int {
        return (spValue * context.resources.displayMetrics.scaledDensity + 0.5f).toInt()
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline, e.g. 10 at 480 dpi gives 30; unlike sp2px
     * the result is not rounded.
     */
    fun convertDpToPixel(dbValue: Float, context: Context): Float {
        val resources = context.resources
        val metrics = resources.displayMetrics
        return dbValue * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    fun pixelsToSp(pxValue: Float, context: Context): Float {
        val scaledDensity = context.resources.displayMetrics.scaledDensity
        return pxValue / scaledDensity
    }

    /**
     * A null text is parsed as an empty string.
     */
    fun getSpanned(text: String?): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text ?: "", Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(text ?: "")
        }
    }

    fun animateAlpha(view: View, targetAlpha: Float, duration: Long = 300L) {
        // Cancelling first lets the new fade start from the current alpha, and clearing the
        // listener on end or cancel keeps it off later animations of the same view.
        view.animate().cancel()
        view.animate()
            .setDuration(duration)
            .alpha(targetAlpha)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.animate().setListener(null)
                }

                override fun onAnimationCancel(animation: Animator) {
                    view.animate().setListener(null)
                }
            })
    }
}
