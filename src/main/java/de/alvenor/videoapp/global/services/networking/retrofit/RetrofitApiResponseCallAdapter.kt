/*
 * Wraps a Retrofit call so that every asynchronous outcome reaches the caller through onResponse
 * as a successful Response. Its body is a RetrofitApiResponse that carries the real result. HTTP
 * errors are sorted by RetrofitApiResponse.create, and transport failures become the Exception
 * case, so the callback's onFailure is never invoked. The other members pass straight through to
 * the wrapped call, except that timeout returns Timeout.NONE and execute always throws.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import android.util.Log
import java.lang.reflect.Type
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response

class RetrofitApiResponseCallAdapter(private val responseType: Type) :
    CallAdapter<Type, Call<RetrofitApiResponse<Type>>> {

    /**
     * Retrofit converts the body to this inner type before adapt wraps the call.
     */
    override fun responseType(): Type = responseType

    override fun adapt(call: Call<Type>): Call<RetrofitApiResponse<Type>> {
        return ApiResponseCall(call)
    }

    class ApiResponseCall(private val call: Call<Type>) : Call<RetrofitApiResponse<Type>> {

        override fun enqueue(callback: Callback<RetrofitApiResponse<Type>>) {
            call.enqueue(object : Callback<Type> {

                override fun onResponse(call: Call<Type>, response: Response<Type>) {
                    callback.onResponse(
                        this@ApiResponseCall,
                        Response.success(RetrofitApiResponse.create(response = response))
                    )
                    // This log line runs only after the callback has returned.
                    Log.d("ApiResponseCallAdapter", "onResponse: ${response.raw()}, ${response.message()}")
                }

                // A network or conversion failure is reported as a success that carries the
                // throwable, so callers handle one path only.
                override fun onFailure(call: Call<Type>, t: Throwable) {
                    Log.e("ApiResponseCallAdapter", "onFailure: $t}")
                    callback.onResponse(
                        this@ApiResponseCall,
                        Response.success(RetrofitApiResponse.exception(t))
                    )
                }

            })
        }

        override fun isExecuted(): Boolean = call.isExecuted

        /**
         * The clone wraps the copied inner call, so it keeps the same result wrapping.
         */
        override fun clone(): Call<RetrofitApiResponse<Type>> = ApiResponseCall(call.clone())

        override fun isCanceled(): Boolean = call.isCanceled

        override fun cancel() = call.cancel()

        override fun request(): Request = call.request()

        override fun timeout(): Timeout = Timeout.NONE

        /**
         * Only enqueue is supported, so synchronous calls fail at once.
         */
        override fun execute(): Response<RetrofitApiResponse<Type>> =
            throw UnsupportedOperationException("ApiResponseCallAdapter doesn't support execute")

    }
}
