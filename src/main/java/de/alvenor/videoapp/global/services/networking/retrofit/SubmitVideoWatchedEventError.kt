/*
 * Turns an API error response for the video watched event into a data state and emits it to the
 * collector; handleError builds the state from the method name and the message taken from the
 * response.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiFailureResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.VideoWatched
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun submitVideoWatchedEventError(
    collector: FlowCollector<RetrofitDataState<VideoWatched>>,
    methodName: String,
    e: ApiFailureResponse.Error<VideoWatched>,
) {
    collector.emit(
        handleError(methodName, message(e))
    )
}
