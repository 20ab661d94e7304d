/*
 * Wraps video filter search results in a success state for the flow collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.searchFilters.data.dataModel.VideoSearchResponse
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits a success [RetrofitDataState] when the response carries data.
 */
private suspend fun FlowCollector<RetrofitDataState<VideoSearchResponse>>.emitVideoFilterSearchSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<VideoSearchResponse>
) {
    // When data is null the function returns without emitting, so neither success nor failure
    // reaches the collector.
    response.data?.let {
        val successData = RetrofitDataState.success(it)
        emit(successData)
    }
}
