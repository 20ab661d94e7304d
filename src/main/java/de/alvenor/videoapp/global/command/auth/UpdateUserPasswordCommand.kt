/*
 * Sends a PATCH to the UpdatePassword API path with each password field that is non-blank. A field
 * that is given but blank fails the command before any request is made. A null field is simply
 * left out of the body. On success the response goes to tracking and the request task is returned
 * unchanged. On failure a new faulted task carries the same error.
 */
package de.alvenor.videoapp.global.command.auth

import android.util.Log

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.tracking.TrackingHelper

import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

class UpdateUserPasswordCommand(private val currentPassword: String? = null, private val newPassword : String? = null, private val passwordConfirmation : String? = null) : ACommand<JSONObject>() {

    private val mApiRequestService: IApiRequestService = KoinJavaComponent.get(IApiRequestService::class.java)
    private val trackingHelper: TrackingHelper = KoinJavaComponent.get(TrackingHelper::class.java)

    companion object {
        private val TAG = UpdateUserPasswordCommand::class.java.name
    }

    override fun execute(): Task<JSONObject> {
        // Only non-null blank values are rejected: currentPassword "" fails here. All three null
        // passes, and an empty JSON body is sent.
        if (currentPassword?.isBlank() == true || newPassword?.isBlank() == true || passwordConfirmation?.isBlank() == true) {
            val resultTask = TaskCompletionSource<JSONObject>()
            resultTask.setError(Exception("invalid params"))
            return resultTask.task
        }

        val json = JSONObject()

        try {

            // After the check above, a field reaching this point is either null or non-blank. Only
            // non-blank values become keys.
            if (!currentPassword.isNullOrBlank()) {
                json.put("current_password", this.currentPassword)
            }
            if (!newPassword.isNullOrBlank()) {
                json.put("new_password", this.newPassword)
            }
            if (!passwordConfirmation.isNullOrBlank()) {
                json.put("password_confirmation", this.passwordConfirmation)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // PATCH, unlike the PUT used for profile data. The three keys are current_password,
        // new_password and password_confirmation.
        return this.mApiRequestService.request(Constants.APIPath.UpdatePassword.path(), ApiRequestService.Method.PATCH, json).continueWithTask {
            if (it.isFaulted) {
                val err = it.error
                val resultTask = TaskCompletionSource<JSONObject>()
                resultTask.setError(err)
                Log.d("UpdateUserPassword", it.error?.toString() ?: "")
                return@continueWithTask resultTask.task
            } else {

                this.trackingHelper.processLeanPlumEvents(it.result)
                Log.d("UpdateUserPassword", it.error?.toString() ?: "")
            }

            // On success callers receive the server's JSON response from the original request
            // task.
            it
        }
    }
}
