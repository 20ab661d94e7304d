package de.alvenor.videoapp.global.util

/**
 * Used as a wrapper for data that is exposed via a LiveData that represents an event.
 */
open class SingleLiveDataEvent<out T>(private val content: T) {

    var hasBeenHandled = false
        private set // Allow external read but not write

    /**
     * Returns the content and prevents its use again.
     */
    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) null
        else {
            // Set before returning, so any later call, from this or another observer, gets null
            // instead of the content.
            hasBeenHandled = true
            content
        }

    /**
     * Returns the content, even if it's already been handled.
     */
    fun peekContent(): T = content
}
