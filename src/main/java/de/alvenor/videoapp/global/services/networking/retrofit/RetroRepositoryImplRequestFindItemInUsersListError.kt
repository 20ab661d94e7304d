/*
 * Reports an API error for the find-item-in-users-list request by passing the response's message
 * and the caller's method name to handleError, then emitting the returned state on the caller's
 * flow.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.UserListsContainsItemResponse
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun RetroRepositoryImpl.requestFindItemInUsersListError(
    responseFlow: FlowCollector<RetrofitDataState<UserListsContainsItemResponse>>,
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<UserListsContainsItemResponse>
) {
    responseFlow.emit(
        handleError(
            methodName = methodName,
            message = e.message()
        )
    )
}
