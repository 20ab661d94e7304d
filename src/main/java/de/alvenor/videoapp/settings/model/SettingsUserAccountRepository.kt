/*
 * Sends the two account-deletion calls and turns each outcome into an AccountDeletionResponse.
 * Request failures are caught by continueWith and turned into a status code and message, so
 * callers read the result instead of handling a faulted task.
 */
package de.alvenor.videoapp.settings.model

import bolts.Task

import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.services.networking.exeptions.ApiException
import de.alvenor.videoapp.settings.model.network.AccountDeletionResponse

import org.json.JSONObject

class SettingsUserAccountRepository(var mApiRequestService: IApiRequestService) : ISettingsUserAccountRepository {

    override fun requestUserAccountDeletion(): Task<AccountDeletionResponse> {
        // The continuation ignores the response body and builds the result only from task.error.
        return mApiRequestService.request(Constants.APIPath.UserAccountDeletionRequest.path(), ApiRequestService.Method.GET)
                .continueWith { task ->
                    getFormattedResponse(task.error)
                }
    }

    override fun confirmUserAccountDeletion(code: String): Task<AccountDeletionResponse> {
        // The confirmation code is sent as the "token" field of the POST body.
        val jsonObject = JSONObject()
        jsonObject.put("token", code)
        return mApiRequestService.request(Constants.APIPath.UserAccountDeletionRequestConfirmation.path(), ApiRequestService.Method.POST, jsonObject)
                .continueWith { task ->
                    AccountDeletionResponse(0, "")
                    getFormattedResponse(task.error)
                }
    }

    /**
     * Maps the request's error to a response: an ApiException gives its status code; any other
     * error gives 0, and none gives 200. The message is the error's localized message, null on success.
     */
    private fun getFormattedResponse(error: Exception?): AccountDeletionResponse {
        val responseCode: Int = when (error) {
            is ApiException -> {
                error.statusCode
            }
            null -> {
                200
            }
            else -> {
                0
            }
        }
        val message = error?.localizedMessage

        return AccountDeletionResponse(responseCode, message)
    }

}
