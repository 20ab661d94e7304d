/*
 * Passes the method name and the error message of a failed response to handleError and emits the
 * resulting state to the collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun RetroRepositoryImpl.submitUserConsentError(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<Unit>,
    collector: FlowCollector<RetrofitDataState<Unit>>
) {
    collector.emit(handleError(methodName, e.message))
}
