package de.alvenor.videoapp.purchase.util

/**
 * Last billing error: the billing response code (or the backend's error code) and its message.
 */
data class SubscriptionError(val errorCode: Int?, val debugMessage: String) {

    /**
     * Message of the API exception behind the error, null when there was none.
     */
    var exceptionMessage: String? = null
        private set

    fun setExceptionMessage(message: String?) {
        exceptionMessage = message
    }
}
