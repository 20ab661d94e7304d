package de.telbenor.helpers

import android.content.Context
import android.os.Handler
import android.os.Looper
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

    /**
     * Callable from any thread (the offer-eligibility state is shown from a background coroutine):
     * the toast is made on the main thread.
     */
    fun showToastWithStringResource(context: Context, message: String) {
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
    }
}
