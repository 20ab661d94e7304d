/*
 * Converts an exception failure from a UserListsResponse-typed call into the state that
 * handleError builds, and emits that state to the collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.UserListsResponse
import kotlinx.coroutines.flow.FlowCollector

internal class DeleteUserListItemsException(
    private val collector: FlowCollector<RetrofitDataState<UserListsResponse>>,
    private val methodName: String,
    private val repository: RetroRepositoryImpl
) {
    suspend operator fun invoke(
        e: RetrofitApiResponse.ApiFailureResponse.Exception<UserListsResponse>
    ) {
        // The repository is used only for its stringUtils, which are passed with the method name
        // and the thrown exception.
        val exception = handleException<UserListsResponse>(
            methodName,
            e.exception,
            repository.stringUtils
        )
        collector.emit(exception)
    }
}
