/*
 * Reports an exception thrown during the find-item-in-users-list request. The caught exception,
 * the caller's method name and the repository's stringUtils go to handleException, and the
 * returned state is emitted on the flow.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.UserListsContainsItemResponse
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun RetroRepositoryImpl.requestFindItemInUsersListException(
    responseFlow: FlowCollector<RetrofitDataState<UserListsContainsItemResponse>>,
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<UserListsContainsItemResponse>
) {
    responseFlow.emit(
        handleException(
            methodName = methodName,
            exception = e.exception,
            stringUtils = stringUtils
        )
    )
}
