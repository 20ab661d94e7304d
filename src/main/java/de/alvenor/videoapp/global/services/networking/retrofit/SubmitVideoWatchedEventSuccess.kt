/*
 * Emits a success state that carries the video watched payload from a successful API response.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiSuccessResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.VideoWatched
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun submitVideoWatchedEventSuccess(
    collector: FlowCollector<RetrofitDataState<VideoWatched>>,
    response: ApiSuccessResponse<VideoWatched>,
) {
    // A null payload emits nothing, so the collector receives no state at all for an empty success
    // body.
    response.data?.let {
        collector.emit(RetrofitDataState.success(it))
    }
}
