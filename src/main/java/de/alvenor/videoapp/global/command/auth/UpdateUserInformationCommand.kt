/*
 * Sends the given profile fields as a PUT to the UserV3 API path. On success it re-parses the
 * response into session data and stores it in the session model. It then starts
 * UpdateGdprCommand(true) without waiting for it and passes the response to tracking. On success
 * the returned task is the request task itself, so callers get the server JSON. On failure they
 * get a new faulted task carrying the same error.
 */
package de.alvenor.videoapp.global.command.auth

import android.content.Context
import android.util.Log

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.parser.SessionDataParser
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.command.user.UpdateGdprCommand
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.tracking.TrackingHelper

import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

class UpdateUserInformationCommand(
    private val context: Context,
    val firstName: String? = null,
    val lastname: String? = null,
    val email: String? = null,
    val gender: String? = null,
    val birthYear: Int? = null,
    val locale: String? = null
) : ACommand<JSONObject>() {

    private val mApiRequestService: IApiRequestService = KoinJavaComponent.get(IApiRequestService::class.java)
    private val mSessionModel: ISessionModel = KoinJavaComponent.get(ISessionModel::class.java)
    private val trackingHelper: TrackingHelper = KoinJavaComponent.get(TrackingHelper::class.java)


    companion object {
        private val TAG = UpdateUserInformationCommand::class.java.name
    }

    override fun execute(): Task<JSONObject> {
        // Rejects the call only when all four strings are non-null and blank and birthYear is
        // null. For example, firstName "" with lastname null passes this check. locale is not
        // considered here.
        if (this.firstName?.isBlank() == true && this.lastname?.isBlank() == true && this.email?.isBlank() == true && this.gender?.isBlank() == true
            && this.birthYear == null
        ) {
            val resultTask = TaskCompletionSource<JSONObject>()
            resultTask.setError(Exception("invalid params"))
            return resultTask.task
        }

        // create json body
        val json = JSONObject()

        try {
            // These two keys are put even when null, and org.json removes a key whose value is
            // null, so a null name is simply omitted. An empty string is sent as is.
            json.put("firstname", this.firstName)
            json.put("lastname", this.lastname)
            if (!this.email.isNullOrBlank()) {
                json.put("email", this.email)
            }
            if (!this.gender.isNullOrBlank()) {
                json.put("gender", this.gender)
            }
            // Years up to and including 1900 are dropped. 1985 is sent as the string "1985" under
            // "birthday".
            if (this.birthYear != null && this.birthYear > 1900) {
                json.put("birthday", this.birthYear.toString())
            }
            if (!this.locale.isNullOrBlank()) {
                json.put("locale", this.locale)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return this.mApiRequestService.request(Constants.APIPath.UserV3.path(), ApiRequestService.Method.PUT, json).continueWithTask {
            if (it.isFaulted) {
                val err = it.error
                val resultTask = TaskCompletionSource<JSONObject>()
                resultTask.setError(err)
                Log.d("UpdateUserInformation", it.error.toString())
                return@continueWithTask resultTask.task
            } else {
                // set new session data after updating user information
                val sessionData = SessionDataParser.parse(this.context, it.result)
                this.mSessionModel.setSessionData(this.context, sessionData)

                // This result is not awaited, so its failure does not affect the returned task.
                UpdateGdprCommand(true).execute()

                this.trackingHelper.processLeanPlumEvents(it.result)
                Log.d("UpdateUserInformation", it.result.toString())
            }

            // Returning the original task passes the server response through unchanged.
            it
        }
    }
}
