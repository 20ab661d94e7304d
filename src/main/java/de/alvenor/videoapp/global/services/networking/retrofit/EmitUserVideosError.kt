/*
 * Converts an API error response for the user-videos request into a data state built from the
 * error message and emits it.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.model.api.response.UserVideosResponse
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<RetrofitDataState<UserVideosResponse>>.emitUserVideosError(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<UserVideosResponse>
) {
    val error = handleError<UserVideosResponse>(methodName, e.message())
    emit(error)
}
