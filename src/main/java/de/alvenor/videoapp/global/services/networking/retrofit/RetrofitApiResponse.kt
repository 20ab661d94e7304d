/*
 * Sorts a Retrofit response into one of three cases: success, an HTTP error, or a thrown
 * exception. The create factory chooses the case from the raw status code, so callers can branch
 * on the subclass instead of checking codes.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import android.util.Log
import retrofit2.Response

sealed class RetrofitApiResponse<T> {

    data class ApiSuccessResponse<T>(val response: Response<T>) :
        RetrofitApiResponse<T>() {

        /**
         * This is read once, when the object is built, and is null whenever Retrofit gives no
         * body.
         */
        val data = response.body()

    }

    sealed class ApiFailureResponse<T> {

        data class Error<T>(val response: Response<T>) : RetrofitApiResponse<T>()

        /**
         * The exception factory never passes a code, so the code stays 0 on that path.
         */
        data class Exception<T>(val exception: Throwable, val code: Int = 0) : RetrofitApiResponse<T>() {
            val message: String? = exception.localizedMessage
        }

    }

    companion object {

        fun <T> exception(ex: Throwable): ApiFailureResponse.Exception<T> {
            return ApiFailureResponse.Exception(ex)
        }

        fun <T> error(response: Response<T>): ApiFailureResponse.Error<T> {
            return ApiFailureResponse.Error(response)
        }

        /**
         * With the default range, a 204 becomes ApiSuccessResponse and a 404 becomes Error. If
         * anything in this block throws, that throwable is returned as the Exception case instead.
         */
        fun <T> create(successCodeRange:IntRange = (200..299), response: Response<T>): RetrofitApiResponse<T> {
            return try {

                Log.d("ApiResponse", response.raw().toString())

                if (successCodeRange.contains(response.raw().code)) {
                    ApiSuccessResponse(response)
                } else {
                    ApiFailureResponse.Error(response)
                }

            } catch (e: Exception) {
                Log.e("ApiResponse", e.toString())
                ApiFailureResponse.Exception(e)
            }
        }

    }

}
