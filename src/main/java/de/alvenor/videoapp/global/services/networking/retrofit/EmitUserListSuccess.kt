/*
 * On a successful user-list response, emits its data wrapped as a success state, so the collector
 * sees exactly one value or none.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.UserListItemsResponse
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RetrofitDataState<UserListItemsResponse>>.emitUserListSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<UserListItemsResponse>
)  {
    // A response without data emits nothing
    response.data?.let { emit(RetrofitDataState.success(it)) }
}
