/*
 * Turns an exception thrown while submitting a video rating into a data state, built by
 * handleException from the method name, the exception and the repository's string utilities, and
 * emits it to the caller's collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiFailureResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.VideoRating
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun submitVideoRatingFailure(
    collector: FlowCollector<RetrofitDataState<VideoRating>>,
    methodName: String,
    repository: RetroRepositoryImpl,
    e: ApiFailureResponse.Exception<VideoRating>,
) {
    collector.emit(handleException(methodName, e.exception, repository.stringUtils))
}
