/*
 * Converts an API error response for the video filter search into a data state built from the
 * error message and emits it to the collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.searchFilters.data.dataModel.VideoSearchResponse
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<RetrofitDataState<VideoSearchResponse>>.emitVideoFilterSearchError(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<VideoSearchResponse>
) {
    val error = handleError<VideoSearchResponse>(methodName, e.message())
    emit(error)
}
