/*
 * Exchanges a refresh token for new OAuth data and stores the parsed result in the session model.
 * A blank or previously rejected token fails at once. Otherwise the token is POSTed and, on
 * success, the parsed data completes the returned task. On any failure the command falls back to
 * CheckAuthenticationCommand, and its outcome completes the task instead. A failure whose message
 * contains "401" also records the token in a list shared by all instances, so later commands skip
 * it.
 */
package de.alvenor.videoapp.global.command.auth

import android.content.Context
import android.util.Log

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.parser.OAuthDataParser
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.tracking.TrackingHelper

import org.koin.java.KoinJavaComponent
import java.util.Collections

class UpdateSessionWithRefreshTokenCommand(
    private val context: Context,
    private val refreshToken: String
) : ACommand<Any>() {
    private val mSessionModel: ISessionModel = KoinJavaComponent.get(ISessionModel::class.java)
    private val mApiRequestService: IApiRequestService = KoinJavaComponent.get(IApiRequestService::class.java)
    private val trackingHelper: TrackingHelper = KoinJavaComponent.get(TrackingHelper::class.java)

    companion object {
        // Shared by every instance. The synchronized wrapper makes single calls such as contains
        // and add atomic. Nothing in this file removes entries, so a rejected token stays excluded
        // for the life of the process.
        val tokensToExclude: MutableList<String> = Collections.synchronizedList(mutableListOf())
    }

    override fun execute(): Task<Any> {
        var token = refreshToken
        Log.i("execute", "UpdateSessionWithRefreshTokenCommand")
        val resultTask = TaskCompletionSource<Any>()
        // The token travels in the query string, and the POST body is null.
        val url: String = "${context.getString(R.string.baseUrl)}/oauth/token?grant_type=refresh_token&refresh_token=${token}"
        // tokens that were already rejected are not sent again
        if (token.isNotBlank() && tokensToExclude.contains(token)) {
            // Blanking the token routes execution to the immediate "no valid refresh token" error
            // below.
            token = ""
        }
        if (token.isNotBlank()) {

            this.mApiRequestService.request(url, ApiRequestService.Method.POST, null, null).continueWith {
                if (it.isFaulted) {
                    // A rejection is recognised only by the text "401" in the error message. Other
                    // failures leave the token usable.
                    if (it.error.message?.contains("401") == true) {
                        if (token.isNotBlank()) {
                            tokensToExclude += token
                        }
                    }
                    // This fallback runs for every failure, not only 401. The returned task takes
                    // its result or error from the fallback.
                    CheckAuthenticationCommand(context, Constants.AuthType.LoginWithRefreshToken).execute().continueWith { task ->
                        if (task.isFaulted) {
                            resultTask.setError(task.error)
                        } else {
                            resultTask.setResult(task.result)
                        }
                    }
                } else {
                    val parsedData = OAuthDataParser.parse(it.result)
                    mSessionModel.setAuthenticationData(parsedData)
                    this.trackingHelper.processLeanPlumEvents(it.result)
                    // Callers receive the parsed OAuth data, not the raw response.
                    resultTask.setResult(parsedData)
                }
            }
        } else {
            resultTask.setError(Exception("no valid refresh token"))
        }
        // The task completes asynchronously, so callers must continue on it rather than read it
        // directly.
        return resultTask.task
    }
}
