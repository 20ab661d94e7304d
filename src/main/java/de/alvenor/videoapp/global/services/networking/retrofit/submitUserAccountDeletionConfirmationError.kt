/*
 * Turns a failed API response carrying an error message into a data state through handleError,
 * tagged with the method name, and emits it to the collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun RetroRepositoryImpl.submitUserAccountDeletionConfirmationError(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<Unit>,
    collector: FlowCollector<RetrofitDataState<Unit>>
) {
    collector.emit(handleError(methodName, e.message))
}
