/*
 * Wraps the error message of a failed user-lists request, tagged with the calling method name,
 * into one emitted state through handleError.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.UserListsResponse
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RetrofitDataState<UserListsResponse>>.emitUserListsFailure(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<UserListsResponse>
) {
    emit(handleError(methodName, e.message))
}
