/*
 * Emits a success state holding the OAuthData from a successful response.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal class AuthDataIsNeededSuccess(private val flow: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.OAuthData>>):
    suspend (RetrofitApiResponse.ApiSuccessResponse<RetrofitApiResponseModel.OAuthData>) -> Unit {
    override suspend fun invoke(response: RetrofitApiResponse.ApiSuccessResponse<RetrofitApiResponseModel.OAuthData>) {
        // If the response carries no data, nothing is emitted, so a collector gets no state at all
        // for that call.
        response.data?.let {
            flow.emit(
                RetrofitDataState.success(it)
            )
        }
    }
}
