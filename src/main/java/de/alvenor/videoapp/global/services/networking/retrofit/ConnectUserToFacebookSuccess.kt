/*
 * Emits a success state holding the SessionData from a successful Facebook-connect response.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectUserToFacebookSuccess(private val flow: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.SessionData>>):
    suspend (RetrofitApiResponse.ApiSuccessResponse<RetrofitApiResponseModel.SessionData>) -> Unit {
    override suspend fun invoke(response: RetrofitApiResponse.ApiSuccessResponse<RetrofitApiResponseModel.SessionData>) {
        // Null data is skipped without emitting, so the flow then gets neither a success nor an
        // error state.
        response.data?.let {
            flow.emit(
                RetrofitDataState.success(it)
            )
        }
    }
}
