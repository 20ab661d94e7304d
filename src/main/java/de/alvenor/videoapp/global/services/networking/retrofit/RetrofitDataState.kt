package de.alvenor.videoapp.global.services.networking.retrofit

sealed class RetrofitDataState<T> {
    data class Success<T>(val data: T) : RetrofitDataState<T>()

    /**
     * code stays 0 when the caller passes none, so 0 means no code given.
     */
    data class Error<T>(
        val message: String,
        val code: Int = 0
    ) : RetrofitDataState<T>() {
        /** The message as an exception, for callers that fail a task with it */
        val exception: Exception get() = Exception(message)
    }

    companion object {

        fun <T> success(data: T) = Success(data)
        fun <T> error(message: String, code: Int = 0) = Error<T>(message, code)
    }

}
