/*
 * Logs in with a username and password through the OAuth token route and, when a Facebook access
 * token is given, then links the account to that Facebook login. execute returns the task of a
 * TaskCompletionSource, which the nested request callbacks complete. The token response is parsed
 * into the session model, and CheckAuthenticationCommand supplies the final result or error. Login
 * failures are reported to the tracking helper before the error is passed on.
 */
package de.alvenor.videoapp.global.command.auth

import android.content.Context
import android.net.Uri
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
import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent.get
import org.koin.java.KoinJavaComponent.inject

class AuthWithCredentialsCommand(private val context: Context, username: String?, password: String, facebookToken: String?) : ACommand<Any>() {

	private val mApiRequestService: IApiRequestService = get(IApiRequestService::class.java)
	private val mSessionModel: ISessionModel = get(ISessionModel::class.java)
	private val trackingHelper: TrackingHelper by inject(TrackingHelper::class.java)

	private var mUsername: String? = null
	private var mPassword: String? = null
	private var mFacebookAccessToken: String? = null

	init {
		mUsername = username
		mPassword = password
		mFacebookAccessToken = facebookToken // Connect mobile session with fb session

	}

	override fun execute(): Task<Any> {
		Log.i("execute", "AuthWithCredentialsCommand")
		val taskCompletionSource = TaskCompletionSource<Any>()
		val url = String.format("%s/oauth/token", context.getString(R.string.baseUrl))

		// The same grant fields form both the JSON body and the query parameters; with Android's
		// org.json, putting a null username removes that key instead of storing null.
		val credentials = JSONObject()
		try {
			credentials.put("grant_type", "password")
			credentials.put("password", mPassword)
			credentials.put("scope", "")
			credentials.put("username", mUsername)
		}
		catch (e: JSONException) {
			e.printStackTrace()
		}

		// The OAuth route reads the grant fields from the URL query
		val query = Uri.parse(url).buildUpon()
		credentials.keys().forEach { query.appendQueryParameter(it, credentials.getString(it)) }
		mApiRequestService.request(query.build().toString(), ApiRequestService.Method.POST, credentials, null).continueWith { task ->

			if (task.isFaulted) {
				trackingHelper.trackAuthenticationFails(Constants.AuthType.LoginWithCredentials)
				taskCompletionSource.setError(task.error)
				taskCompletionSource.task
			}
			else {
				val tokenVO = OAuthDataParser.parse(task.result)
				// The session is filled with the parsed token before any follow-up request is
				// made.
				mSessionModel.setAuthenticationData(tokenVO)

				trackingHelper.processLeanPlumEvents(task.result)

				// A null or blank Facebook token skips linking and goes straight to the
				// authentication check.
				if (mFacebookAccessToken != null && !mFacebookAccessToken!!.isBlank()) {

					val jsonObject = JSONObject()

					try {
						jsonObject.put("omniauth_provider", "facebook")
						jsonObject.put("omniauth_access_token", mFacebookAccessToken)
					}
					catch (e: JSONException) {
						e.printStackTrace()
					}

					val connectUserToFB = mApiRequestService.request(Constants.APIPath.ConnectUserToFB.path() , ApiRequestService.Method.POST, jsonObject).continueWith { task ->
						if (task.isFaulted) {
							// If linking fails, the whole login fails: the error is passed on and
							// the session just stored is reset.
							taskCompletionSource.setError(task.error)
							mSessionModel.resetSession(context)

							trackingHelper.trackAuthenticationFails(Constants.AuthType.LoginWithCredentials)
							taskCompletionSource.task
						}
						else {
							CheckAuthenticationCommand(context, Constants.AuthType.LoginWithCredentials).execute().continueWith { task ->
								if (task.isFaulted) {
									taskCompletionSource.setError(task.error)
								}
								else {
									taskCompletionSource.setResult(task.result)
								}
							}
						}
					}

					connectUserToFB
				}
				else { // just authenticate user
					CheckAuthenticationCommand(context, Constants.AuthType.LoginWithCredentials).execute().continueWith { task ->
						if (task.isFaulted) {
							taskCompletionSource.setError(task.error)
						}
						else {
							taskCompletionSource.setResult(task.result)
						}
					}
				}
			}
		}

		// Returned at once, this task completes only when one of the callbacks above sets a result
		// or an error.
		return taskCompletionSource.task
	}
}
