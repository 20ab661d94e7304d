/*
 * Logs each exception that reaches it as a warning under a fixed tag and does nothing else, so the
 * failure is neither rethrown nor reported further.
 */
package de.alvenor.videoapp.global.services

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ApiRequestExceptionHandler (key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only the exception's string form is logged; no stack trace is written.
        Log.w("ApiRequestService", "Caught: $exception")
    }
}
