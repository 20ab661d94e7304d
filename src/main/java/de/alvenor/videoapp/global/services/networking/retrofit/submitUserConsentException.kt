/*
 * Passes the method name, the caught exception and the repository's stringUtils to handleException
 * and emits the resulting state to the collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun RetroRepositoryImpl.submitUserConsentException(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<Unit>,
    collector: FlowCollector<RetrofitDataState<Unit>>
) {
    collector.emit(handleException(methodName, e.exception, stringUtils))
}
