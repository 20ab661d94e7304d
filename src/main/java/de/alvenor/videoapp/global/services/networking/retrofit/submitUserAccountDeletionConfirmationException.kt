/*
 * Turns the exception held by a failed API call into a data state through handleException, with
 * the repository's stringUtils, and emits it to the collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun RetroRepositoryImpl.submitUserAccountDeletionConfirmationException(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<Unit>,
    collector: FlowCollector<RetrofitDataState<Unit>>
) {
    collector.emit(handleException(methodName, e.exception, stringUtils))
}
