/*
 * Reports a failed OAuthData response by passing the stored method name and the error's message to
 * handleError, then emitting the result on the OAuthData flow.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal class AuthDataIsNeededError(private val flow: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.OAuthData>>, private val methodName: String):
    suspend (RetrofitApiResponse.ApiFailureResponse.Error<RetrofitApiResponseModel.OAuthData>) -> Unit {
    override suspend fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Error<RetrofitApiResponseModel.OAuthData>) {
        flow.emit(handleError(methodName, e.message))
    }
}
