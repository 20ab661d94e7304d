/*
 * Signs in through Facebook by posting the Facebook access token, the tracking parameters and an
 * optional language code to the FB sign-up-in route, with the client id in the query. A single
 * continuation decides the outcome from the response. Because continueWith is used, whatever a
 * branch yields becomes the result of the returned task as is, rather than being awaited.
 */
package de.alvenor.videoapp.global.command.auth

import android.content.Context
import android.util.Log
import bolts.Task
import bolts.TaskCompletionSource
import com.facebook.login.LoginResult
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.model.SessionModel
import de.alvenor.videoapp.auth.parser.OAuthDataParser
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.tracking.TrackingHelper
import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent.get
import org.koin.java.KoinJavaComponent.inject
import java.util.HashMap
import java.util.Locale

/**
 * Signs in with a Facebook access token. A response containing long_live_token (no account has this
 * Facebook login yet) is handed on as the result, instead of a login.
 */
class AuthWithFacebookCommand (private val context: Context, private val loginData : LoginResult, private val localLocale: Locale?) : ACommand<Any>(){

    private val sessionModel : ISessionModel = get(ISessionModel::class.java)
    private val apiRequestService : IApiRequestService = get(IApiRequestService::class.java)
    private val trackingHelper : TrackingHelper by inject(TrackingHelper::class.java)

    override fun execute(): Task<Any> {
        Log.v("AuthWithFacebookCommand", "AuthWithFacebookCommand execute")

        // The tracking parameters form the base of the request body, and the token and locale are
        // added to them.
        val params = trackingHelper.getTrackingParameters()
        try {
            params.put("token", loginData.accessToken.token)
            // Only the language part of the locale is sent, for example "de" for Locale.GERMANY;
            // without a locale, no locale field is sent.
            if(localLocale != null) {
                params.put("locale", localLocale.language)
            }
        }
        catch (e : JSONException) {
            e.printStackTrace()
        }
        val url = String.format("%s/%s?client_id=%s", context.getString(R.string.baseUrl), Constants.APIPath.FBSignUpIn.path(), SessionModel.clientId)

        val header = HashMap<String, String>()
        return apiRequestService.request(url, ApiRequestService.Method.POST, params, header).continueWith { task ->
            if(!task.isFaulted && !(task.result as JSONObject).has("long_live_token")) {
                val result = task.result
                val vo = OAuthDataParser.parse(result)
                sessionModel.setAuthenticationData(vo)

				trackingHelper.processLeanPlumEvents(task.result)

                CheckAuthenticationCommand(context, Constants.AuthType.LoginViaFacebook).execute()
            }
            else if((task.result as JSONObject?)?.has("long_live_token") == true) {
                // handed to the login screen, which switches to linking the Facebook login with an e-mail account
                task.result
            }
            else if(task.isFaulted) {
                // On failure the error is wrapped in a new failed task, which becomes the result,
                // and the login failure is tracked.
                val taskCompletionSource = TaskCompletionSource<Any>()
                taskCompletionSource.setError(task.error)
				trackingHelper.trackAuthenticationFails(Constants.AuthType.LoginViaFacebook)
                taskCompletionSource.task
            }
            else {
                task
            }
        }
    }
}
