/*
 * Emits handleError's state for a failed user-list-items submission, built from the failure
 * message and the method name.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun emitSubmitUserListItemsError(
    collector: FlowCollector<RetrofitDataState<Unit>>,
    methodName: String,
    failure: RetrofitApiResponse.ApiFailureResponse.Error<Unit>
) {
    collector.emit(handleError(methodName, failure.message))
}
