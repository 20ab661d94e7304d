package de.alvenor.videoapp.global.services.networking.retrofit

import java.io.IOException

/**
 * Common class used by API responses.
 * @param <T> the type of the response object
 */
sealed class RetrofitNetworkResponse<out T, out U> {
    data class Success<T: Any>(val body: T): RetrofitNetworkResponse<T, Nothing>()
    data class ApiError<U: Any>(val body: U, val code: Int): RetrofitNetworkResponse<Nothing, U>()
    /**
     * Carries only the IOException; both type parameters are Nothing, so this case fits any
     * response type.
     */
    data class NetworkError(val error: IOException) : RetrofitNetworkResponse<Nothing, Nothing>()
    data class UnknownError(val error: Throwable): RetrofitNetworkResponse<Nothing, Nothing>()
}
