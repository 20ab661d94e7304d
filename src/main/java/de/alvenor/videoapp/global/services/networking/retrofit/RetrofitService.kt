package de.alvenor.videoapp.global.services.networking.retrofit

import android.content.Context
import android.util.Log

import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.koin.java.KoinJavaComponent

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit API of the backend at R.string.baseUrl. Every request carries getHeaders();
 * a 401 goes to TokenAuthenticator, and every response arrives as a RetrofitApiResponse.
 */
class RetrofitService(
    private val context: Context,
    private val internationalisationManager: InternationalizationManager
) {
    companion object {
        private const val TAG = "RetrofitService"
    }

    /**
     * The session of the Koin container running now: LogoutCommand starts a new one, and the
     * services taken from the old container keep this RetrofitService.
     */
    private val sessionModel: ISessionModel
        get() = KoinJavaComponent.get(ISessionModel::class.java)

    val retrofitService: RetrofitApiService = Retrofit.Builder()
        .baseUrl(context.getString(R.string.baseUrl))
        .client(createClient())
        .addCallAdapterFactory(ApiResponseCallAdapterFactory())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(RetrofitApiService::class.java)

    /**
     * The language the app shows and, when the user is signed in, the raw access token (no
     * scheme).
     */
    fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["Accept-Language"] = internationalisationManager.getTargetPresentationLocale(context, sessionModel.sessionData).language
        val accessToken = sessionModel.accessToken()
        if (!accessToken.isNullOrBlank()) {
            headers["Authorization"] = accessToken
        }
        return headers
    }

    private fun createClient(): OkHttpClient {
        val logging = HttpLoggingInterceptor(ResponseLogger())
        logging.level = HttpLoggingInterceptor.Level.BASIC

        return OkHttpClient.Builder()
            .addInterceptor(logging)
            // A network interceptor also runs for the retry that TokenAuthenticator returns, so the
            // retry carries the token as it is after the refresh.
            .addNetworkInterceptor { chain ->
                val requestBuilder = chain.request().newBuilder()
                for ((key, value) in getHeaders()) {
                    requestBuilder.header(key, value)
                }
                chain.proceed(requestBuilder.build())
            }
            .authenticator { route, response -> TokenAuthenticator(context, sessionModel, this).authenticate(route, response) }
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    class ResponseLogger : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            Log.d(TAG, message)
        }
    }

    /**
     * Serves the API methods that return RetrofitApiResponse<T> (for suspend methods Retrofit asks
     * for Call<RetrofitApiResponse<T>>) with a RetrofitApiResponseCallAdapter for T.
     */
    class ApiResponseCallAdapterFactory : CallAdapter.Factory() {
        override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
            if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) {
                return null
            }
            val responseType = getParameterUpperBound(0, returnType)
            if (getRawType(responseType) != RetrofitApiResponse::class.java || responseType !is ParameterizedType) {
                return null
            }
            return RetrofitApiResponseCallAdapter(getParameterUpperBound(0, responseType))
        }
    }
}
