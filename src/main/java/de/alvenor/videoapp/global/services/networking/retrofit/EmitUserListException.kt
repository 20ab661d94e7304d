/*
 * Turns a user-list request failure that carries a thrown exception into one state, which is
 * emitted on the flow collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.UserListItemsResponse
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RetrofitDataState<UserListItemsResponse>>.emitUserListException(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<UserListItemsResponse>,
    repository: RetroRepositoryImpl
) {
    // handleException also gets the repository's stringUtils, along with the method name and the
    // exception.
    emit(handleException(methodName, e.exception, repository.stringUtils))
}
