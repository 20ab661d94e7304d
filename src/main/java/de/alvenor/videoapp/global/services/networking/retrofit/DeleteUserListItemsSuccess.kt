/*
 * Emits a success state that wraps the UserListsResponse body of a successful API response to the
 * collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.UserListsResponse
import kotlinx.coroutines.flow.FlowCollector

internal class DeleteUserListItemsSuccess(
    private val collector: FlowCollector<RetrofitDataState<UserListsResponse>>
) {
    suspend operator fun invoke(
        response: RetrofitApiResponse.ApiSuccessResponse<UserListsResponse>
    ) {
        val data = response.data
        // When the body is null, nothing is emitted, so the collector receives no state for that
        // response.
        if (data != null) {
            collector.emit(RetrofitDataState.success(data))
        }
    }
}
