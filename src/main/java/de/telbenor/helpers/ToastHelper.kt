package de.telbenor.helpers

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Shows long toasts.
 */
object ToastHelper {

    fun showToastWithStringResource(context: Context, @StringRes resId: Int) {
        showToastWithStringResource(context, context.getString(resId))
    }

    /**
     * The string resource is a format that takes the argument.
     */
    fun showToastWithStringResource(context: Context, @StringRes resId: Int, formatArg: String?) {
        showToastWithStringResource(context, context.getString(resId, formatArg))
    }

    fun showToastWithStringResource(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
