package de.alvenor.videoapp.downloads.services

import de.alvenor.videoapp.auth.model.ISessionModel
import okhttp3.Interceptor
import okhttp3.Response
import org.koin.java.KoinJavaComponent

/**
 * After a 401 response, puts the current access token into the next request's query.
 */
class CustomDownloadInterceptor : Interceptor {
    private val sessionModel: ISessionModel by KoinJavaComponent.inject(ISessionModel::class.java)

    /**
     * Holds 401 after an unauthorized response until the next request takes it, shared by all
     * requests. The first request is therefore never rewritten.
     */
    private var responseCode: Int = 200

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // Only the request after a 401 gets the token; the 401 response itself is passed back
        // unchanged.
        val addToken = synchronized(this) {
            val pending = responseCode == 401
            if (pending) responseCode = 200
            pending
        }
        if (addToken) { // Unauthorized
            val accessToken: String? = sessionModel.accessToken()

            if (!accessToken.isNullOrBlank()) {
                // Removing first keeps exactly one access_token parameter in the query.
                val url1 = chain.request().url.newBuilder()
                    .removeAllQueryParameters("access_token")
                    .addQueryParameter("access_token", accessToken)
                    .build()

                request = chain.request().newBuilder()
                    .url(url1)
                    .build()
            }
        }

        val response = chain.proceed(request)
        if (response.code == 401) synchronized(this) { this.responseCode = response.code }

        return response
    }
}
