/*
 * Emits handleException's state for a user-list-items submission exception, using the method name
 * and the repository's stringUtils.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun emitSubmitUserListItemsException(
    collector: FlowCollector<RetrofitDataState<Unit>>,
    methodName: String,
    failure: RetrofitApiResponse.ApiFailureResponse.Exception<Unit>,
    repository: RetroRepositoryImpl
) {
    // Emits exactly one value per call.
    collector.emit(handleException(methodName, failure.exception, repository.stringUtils))
}
