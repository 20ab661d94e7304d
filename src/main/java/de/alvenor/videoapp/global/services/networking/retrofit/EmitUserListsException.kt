/*
 * Works like the single-list exception path but is typed for the response that lists user lists;
 * the repository is used only to supply stringUtils.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.UserListsResponse
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RetrofitDataState<UserListsResponse>>.emitUserListsException(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<UserListsResponse>,
    repository: RetroRepositoryImpl
) {
    emit(handleException(methodName, e.exception, repository.stringUtils))
}
