/*
 * Passes the method name and the failure's message from a list-item reorder call to handleError,
 * then emits the resulting state.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun RetroRepositoryImpl.updateUserListsItemsReorderError(
    collector: FlowCollector<RetrofitDataState<Unit>>,
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<Unit>
) = collector.emit(handleError(methodName = methodName, message = e.message))
