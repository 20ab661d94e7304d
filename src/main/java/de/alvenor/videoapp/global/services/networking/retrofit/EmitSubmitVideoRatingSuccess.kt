/*
 * Emits a success state that carries the video rating returned by a successful submission.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun emitSubmitVideoRatingSuccess(
    collector: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.VideoRating>>,
    response: RetrofitApiResponse.ApiSuccessResponse<RetrofitApiResponseModel.VideoRating>
) {
    val responseData = response.data
    // When the body is null, nothing is emitted, so the collector receives no value for this call.
    if (responseData != null) {
        collector.emit(RetrofitDataState.success(responseData))
    }
}
