/*
 * Emits the data state that handleException builds from a user-list submission's exception, the
 * method name and the repository's stringUtils.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.SubmitUserListResponse
import kotlinx.coroutines.flow.FlowCollector

private suspend fun emitSubmitUserListException(
    collector: FlowCollector<RetrofitDataState<SubmitUserListResponse>>,
    methodName: String,
    failure: RetrofitApiResponse.ApiFailureResponse.Exception<SubmitUserListResponse>,
    repository: RetroRepositoryImpl
) {
    // Suspends until the collector accepts the value.
    collector.emit(handleException(methodName, failure.exception, repository.stringUtils))
}
