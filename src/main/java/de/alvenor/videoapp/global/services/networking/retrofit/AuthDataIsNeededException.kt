/*
 * Reports an exception from the OAuthData request by giving handleException the stored method
 * name, the thrown exception and the repository's stringUtils, then emitting whatever it returns
 * on the OAuthData flow.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal class AuthDataIsNeededException(
    private val flow: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.OAuthData>>,
    private val methodName: String,
    private val repository: RetroRepositoryImpl,
) : suspend (RetrofitApiResponse.ApiFailureResponse.Exception<RetrofitApiResponseModel.OAuthData>) -> Unit {
    override suspend fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Exception<RetrofitApiResponseModel.OAuthData>) {
        flow.emit(handleException(methodName, e.exception, repository.stringUtils))
    }
}
