/*
 * Emits one state that handleError builds from the calling method name and the error message of a
 * failed user-list request.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.UserListItemsResponse
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RetrofitDataState<UserListItemsResponse>>.emitUserListFailure(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<UserListItemsResponse>
)  {
    emit(handleError(methodName, e.message))
}
