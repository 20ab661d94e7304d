/*
 * Base class that gives every view model a coroutine scope running on the main dispatcher. The
 * SupervisorJob keeps one failing child from cancelling its siblings, and the handler logs
 * uncaught exceptions instead of rethrowing them.
 */
package de.alvenor.videoapp.global

import android.util.Log
import androidx.lifecycle.ViewModel
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

abstract class BaseViewModel : ViewModel() {

    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e("BaseViewModel", exception.toString())
        }
    }

    private val context = Dispatchers.Main + SupervisorJob() + exceptionHandler
    /**
     * Scope built on the context above; its children are cancelled in onCleared.
     */
    val scope: CoroutineScope = CoroutineScope(context)

    override fun onCleared() {
        // cancelChildren leaves the SupervisorJob itself active, so the scope is not cancelled and
        // coroutines launched after clearing would still start.
        this.context.cancelChildren()
    }
}
