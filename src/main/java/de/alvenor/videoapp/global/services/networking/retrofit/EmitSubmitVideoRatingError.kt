/*
 * Emits handleError's state for a failed video-rating submission, built from the error message and
 * the method name.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun emitSubmitVideoRatingError(
    collector: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.VideoRating>>,
    methodName: String,
    failure: RetrofitApiResponse.ApiFailureResponse.Error<RetrofitApiResponseModel.VideoRating>
) {
    collector.emit(handleError(methodName, failure.message))
}
