package de.alvenor.videoapp.global.helper

import android.content.Context

/**
 * Size of the display in pixels, in the current orientation.
 */
object DisplayHelper {

    fun getDisplayHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    fun getDisplayWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}
