/*
 * Wraps the session data returned by the V3 user update in a success state and emits it.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun updateUserV3Success(
    collector: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.SessionData>>,
    response: RetrofitApiResponse.ApiSuccessResponse<RetrofitApiResponseModel.SessionData>
) {
    // Null data emits nothing at all.
    response.data?.let { collector.emit(RetrofitDataState.success(data = it)) }
}
