package de.alvenor.videoapp.global.services.networking.retrofit

import android.app.Application

import de.alvenor.videoapp.R

class RetrofitStringUtils(val appContext: Application) {
    /**
     * Returns the generic error headline; [message] is not used.
     */
    fun printExceptionMessage(message: String?): String {
        // Always returns the same headline, whatever message holds, so exception text never
        // reaches the caller.
        return "" + appContext.getString(R.string.error_default_headline)
    }
}
