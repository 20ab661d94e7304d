/*
 * Builds a data state from a failed profile-update response through handleError and emits it to
 * the given collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

suspend fun emitUpdateYogaProfileError(
    emitter: FlowCollector<RetrofitDataState<Unit>>,
    methodName: String,
    response: RetrofitApiResponse.ApiFailureResponse.Error<Unit>
) {
    emitter.emit(handleError(methodName, response.message))
}
