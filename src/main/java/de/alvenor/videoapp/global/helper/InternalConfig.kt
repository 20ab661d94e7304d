/*
 * Holds a date pattern and a landscape check; missing resources or configuration give false.
 */
package de.alvenor.videoapp.global.helper

import android.content.Context
import android.content.res.Configuration

object InternalConfig {

    const val FUTURE_PROGRAM_DATE_FORMAT = "dd.MM.yyyy"

    fun isLandscape(context: Context): Boolean =
        context.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE

}
