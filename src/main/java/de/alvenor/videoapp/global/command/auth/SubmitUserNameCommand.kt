/*
 * Sends the user's first name to the server with a PUT. On success it parses the response into
 * session data, stores that in the session model, and completes with the raw response JSON.
 */
package de.alvenor.videoapp.global.command.auth

import android.content.Context

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.parser.SessionDataParser
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService

import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

class SubmitUserNameCommand(val context: Context, val firstName: String) : ACommand<JSONObject>() {
    /**
     * Both dependencies come from Koin at construction, so Koin must be running before an instance
     * is created.
     */
    private val mApiRequestService: IApiRequestService = KoinJavaComponent.get(IApiRequestService::class.java)
    private val mSessionModel: ISessionModel = KoinJavaComponent.get(ISessionModel::class.java)

    override fun execute(): Task<JSONObject> {
        // isBlank rejects empty and whitespace-only names such as "  ", and no request is sent.
        if (firstName.isBlank()) {
            val taskCompletionSource = TaskCompletionSource<JSONObject>()
            taskCompletionSource.setError(Exception("invalid params"))
            return taskCompletionSource.task

        } else {

            // The body holds only the firstname key, and the name is sent as given, without
            // trimming.
            val requestBody = JSONObject().apply {

                try {
                    put("firstname", firstName)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            return mApiRequestService.request(Constants.APIPath.UserV3.path(), ApiRequestService.Method.PUT, requestBody)
                .continueWithTask { task ->
                    when {
                        // The error is forwarded unchanged in a new failed task.
                        task.isFaulted -> {
                            val exception = task.error
                            val taskCompletionSource = TaskCompletionSource<JSONObject>()
                            taskCompletionSource.setError(exception)

                            return@continueWithTask taskCompletionSource.task
                        }

                        else -> {
                            // If parsing or storing the session throws, Bolts faults the returned
                            // task. Otherwise the caller gets the same response object that was
                            // parsed.
                            val result = task.result
                            val session = SessionDataParser.parse(context, result)
                            mSessionModel.setSessionData(context, session)

                            return@continueWithTask task
                        }
                    }
                }
        }
    }

    companion object {
        private val TAG = SubmitUserNameCommand::class.java.name
    }
}
