/*
 * Converts an error response from a UserListsResponse-typed call into the state that handleError
 * builds from the method name and error message, and emits that state to the collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.UserListsResponse
import kotlinx.coroutines.flow.FlowCollector

internal class DeleteUserListItemsError(
    private val collector: FlowCollector<RetrofitDataState<UserListsResponse>>,
    private val methodName: String
) {
    suspend operator fun invoke(
        e: RetrofitApiResponse.ApiFailureResponse.Error<UserListsResponse>
    ) {
        val errorResponse = handleError<UserListsResponse>(methodName, e.message())
        collector.emit(errorResponse)
    }
}
