/*
 * Converts an exception from the string-to-int ratings API call into a data state, using the
 * repository's string utilities, and emits it.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<RetrofitDataState<Map<String, Int>>>.emitUserVideoRatingsException(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<Map<String, Int>>,
    retroRepositoryImpl: RetroRepositoryImpl
) {
    val exception = handleException<Map<String, Int>>(methodName, e.exception, retroRepositoryImpl.stringUtils)
    emit(exception)
}
