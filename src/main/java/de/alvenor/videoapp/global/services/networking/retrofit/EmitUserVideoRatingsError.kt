/*
 * Converts an API error response carrying string-to-int ratings into a data state and emits it to
 * the collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<RetrofitDataState<Map<String, Int>>>.emitUserVideoRatingsError(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<Map<String, Int>>
) {
    val error = handleError<Map<String, Int>>(methodName, e.message())
    emit(error)
}
