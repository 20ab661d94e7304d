/*
 * Wraps the session data returned by a locale update in a success state and emits it.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun updateUserLocaleSuccess(
    collector: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.SessionData>>,
    response: RetrofitApiResponse.ApiSuccessResponse<RetrofitApiResponseModel.SessionData>
) {
    // Null data emits nothing.
    response.data?.let { collector.emit(RetrofitDataState.success(data = it)) }
}
