/*
 * Emits the data state that handleError builds from a user-list submission error's message and the
 * method name.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.SubmitUserListResponse
import kotlinx.coroutines.flow.FlowCollector

private suspend fun emitSubmitUserListError(
    collector: FlowCollector<RetrofitDataState<SubmitUserListResponse>>,
    methodName: String,
    failure: RetrofitApiResponse.ApiFailureResponse.Error<SubmitUserListResponse>
) {
    // Emits exactly one value per call.
    collector.emit(handleError(methodName, failure.message))
}
