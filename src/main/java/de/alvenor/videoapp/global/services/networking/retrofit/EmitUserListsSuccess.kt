/*
 * Forwards the data of a successful user-lists response to the collector as a success state,
 * emitting at most one value.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.UserListsResponse
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RetrofitDataState<UserListsResponse>>.emitUserListsSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<UserListsResponse>
) {
    // A response without data emits nothing
    response.data?.let { emit(RetrofitDataState.success(it)) }
}
