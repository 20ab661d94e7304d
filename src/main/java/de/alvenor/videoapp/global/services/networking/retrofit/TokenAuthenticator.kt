/*
 * Supplies OkHttp with credentials after a server rejects a request, and allows only one
 * re-authentication at a time through a companion flag shared by all instances. The caller that
 * wins the flag either retries with the stored access token or calls the token endpoint with the
 * refresh token, using a separate client. Each path ends by scheduling a delayed unlock. When
 * tokens are missing or the refresh fails, the user is logged out once, and the original call gets
 * null so OkHttp stops retrying.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import bolts.Task

import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.command.auth.LogoutCommand
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.CrashlyticsLogger

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Authenticator
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.Route
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONException
import org.json.JSONObject

/**
 * sessionModel supplies and stores the tokens, and retrofitService supplies the headers that are
 * copied onto the refresh request.
 */
class TokenAuthenticator(private val context: Context, private val sessionModel: ISessionModel, private val retrofitService: RetrofitService) : Authenticator {
    companion object {
        private const val TAG = "TokenAuthenticator"
        /**
         * Set by forceLogOut and never reset in this class, so after the first logout, later
         * failures skip LogoutCommand and get a completed task instead.
         */
        var hasForceLoggedOut = false
        /**
         * Volatile because the flag is set on the main thread (by the delayed unlock) and read on
         * OkHttp worker threads.
         */
        @Volatile
        var isReAuthenticationUnlocked = true // locked while a re-authentication is in progress
    }

    /**
     * Runs on the main looper and exists only to schedule the delayed unlock; it is per instance,
     * not shared like the flag.
     */
    val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * OkHttp calls this on a worker thread after an authentication challenge. Returning a Request
     * retries the call with it, and returning null hands the failing response back to the caller.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        // If another thread holds the flag, this call skips straight to the null return at the
        // end.
        if (tryLockReAuthentication()) {
            val accessToken = sessionModel.accessToken()
            val refreshToken = sessionModel.refreshToken()
            // Facebook logins are not refreshed; retry with the current access token
            if (sessionModel.authenticationData.tokenType == Constants.AuthType.LoginViaFacebook.type() || sessionModel.authenticationData.tokenType == Constants.AuthType.SignupViaFacebook.type()) {
                val request = response.request.newBuilder()
                if (!accessToken.isNullOrBlank())
                    request.header("Authorization", "$accessToken")

                unlockReAuthentication()
                return request.build()
            }
            Log.d(TAG, "Re-authenticating, response: $response")

            // This copy of the original request is returned at the end by the paths that do not
            // return early.
            val request = response.request.newBuilder()

            // RefreshToken works as opposed to logging out the user with any error
            if (response.code == 401 && sessionModel.isRefreshPossible()) {
                // With neither token present there is nothing to retry with, so the user is logged
                // out without a Crashlytics report.
                if (refreshToken.isNullOrBlank() && (accessToken.isNullOrBlank())) {
                    forceLogOut().continueWith {
                        unlockReAuthentication()
                    }
                } else if (!refreshToken.isNullOrBlank()) {
                    sessionModel.resetAccessToken()

                    val logging = HttpLoggingInterceptor(RetrofitService.ResponseLogger())
                    // Level NONE keeps the refresh request, which carries the refresh token in its
                    // URL, out of the logs.
                    logging.level = HttpLoggingInterceptor.Level.NONE

                    // build client
                    val client = OkHttpClient.Builder()
                        .addInterceptor(logging)
                        .addInterceptor(
                            object : Interceptor {
                                // Copies every header from retrofitService.getHeaders(). addHeader
                                // appends, so a name that is already on the request ends up with
                                // both values.
                                override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                                    val requestBuilder: Request.Builder = chain.request().newBuilder()

                                    // handle custom headers here
                                    for ((key, value) in retrofitService.getHeaders()) {
                                        requestBuilder.addHeader(key, value)
                                    }

                                    // continue with call...
                                    return chain.proceed(requestBuilder.build())
                                }
                            }
                        )
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build()

                    // call refresh token endpoint
                    val baseUrl = context.getString(R.string.baseUrl)
                    var formattedUrl = String.format("%s/oauth/token", baseUrl)
                    // toHttpUrlOrNull returns null for a string that is not an http or https URL,
                    // and !! turns that into a NullPointerException.
                    var httpUrl = formattedUrl.toHttpUrlOrNull()!!
                    httpUrl = httpUrl.newBuilder()
                        .addQueryParameter("grant_type", "refresh_token")
                        .addQueryParameter("refresh_token", refreshToken)
                        .build()

                    // Runs synchronously and blocks this worker thread for up to the 60-second
                    // timeouts. On an IOException the flag is unlocked before rethrowing, so the
                    // original call fails with the same exception.
                    val tokenResponse = try { FirebasePerfOkHttpClient.execute(client.newCall(
                        Request.Builder()
                            .url(httpUrl)
                            .post(RequestBody.create(null, ""))
                            .build()
                    )) } catch (e: IOException) {
                        unlockReAuthentication()
                        throw e
                    }
                    // The body can be read only once, so it is kept here. A null body is treated
                    // like a blank one and leads to the logout branch.
                    val body = tokenResponse.body?.string()
                    // Only HTTP 200 with a non-blank body counts as success. For example, a 400
                    // response or a 200 with an empty body goes to the else branch.
                    if (!body.isNullOrBlank() && tokenResponse.code == 200) {
                        try {
                            val jsonObj = JSONObject(body)
                            // getString throws JSONException when a key is missing, which sends
                            // the flow to the logout handler below.
                            val newAccessToken = jsonObj.getString("access_token")
                            val newRefreshToken = jsonObj.getString("refresh_token")

                            // update tokens
                            val authData = sessionModel.authenticationData
                            authData.accessToken = newAccessToken
                            authData.refreshToken = newRefreshToken
                            sessionModel.authenticationData = authData

                            // check token validity
                            if (!newAccessToken.isNullOrBlank() && !newRefreshToken.isNullOrBlank()) {
                                CrashlyticsLogger.reportToCrashlyticsNow(TAG, "Recovered access token for user successfully.", sessionModel.userId)
                                unlockReAuthentication()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            forceLogOut(true).continueWith {
                                unlockReAuthentication()
                            }
                            // Returns null so the original call is not retried after a forced
                            // logout.
                            return null
                        }
                    } else {
                        CrashlyticsLogger.reportToCrashlyticsNow(TAG, "AuthWithRefreshTokenCommand endpoint fails during re-authentication!, msg=" + tokenResponse.message, sessionModel.userId)
                        // logout
                        forceLogOut(true).continueWith {
                            unlockReAuthentication()
                        }
                        return null
                    }
                } else {
                    // Reached on a 401 that allows refresh when the refresh token is blank but the
                    // access token is present.
                    forceLogOut(true).continueWith {
                        unlockReAuthentication()
                    }
                }
            } else if (!accessToken.isNullOrBlank()) {
                // retry the original call with the current access token
                request.header("Authorization", "$accessToken")
                unlockReAuthentication()
            } else {
                // No 401 refresh path and no access token, so there is nothing to retry with.
                unlockReAuthentication()
                return null
            }
            return request.build()
        } else {
            // Another re-authentication holds the flag, so this call gives up.
            return null
        }
    }

    private fun lockReAuthentication() {
        isReAuthenticationUnlocked = false
    }

    /**
     * Synchronizing on the companion makes the check-and-set atomic for all instances, since the
     * flag lives on the companion.
     */
    private fun tryLockReAuthentication(): Boolean = synchronized(TokenAuthenticator) {
        if (isReAuthenticationUnlocked) {
            lockReAuthentication()
            true
        } else {
            false
        }
    }

    /**
     * With the default 2000 ms delay, failures that arrive in that window still get null. Removing
     * the pending callbacks first means repeated unlocks restart the timer from the latest call
     * instead of stacking.
     */
    private fun unlockReAuthentication(delay: Long = 2000) {
        handler.removeCallbacksAndMessages(null) // clear previous requests
        handler.postDelayed({
            isReAuthenticationUnlocked = true
        }, delay)
    }

    /**
     * Callers chain the unlock onto the returned task, so the flag reopens only after the logout
     * task completes, or at once when it was skipped.
     */
    private fun forceLogOut(shouldReport: Boolean = false): Task<Any> =
        if (!hasForceLoggedOut) {
            hasForceLoggedOut = true
            LogoutCommand(context).execute().continueWith {
                if (shouldReport) {
                    CrashlyticsLogger.reportToCrashlyticsNow(TAG, "trying to recover access token for user failed. Logging user out!", sessionModel.userId)
                    val handler = Handler(Looper.getMainLooper())
                    // The Toast is posted to the main looper because the continuation runs on
                    // whichever thread completes the logout task.
                    handler.post { Toast.makeText(context.applicationContext, R.string.forced_logout_error_text, Toast.LENGTH_LONG).show() }
                }
            }

        } else
            Task.forResult("can't recover this time, already working.")
}
