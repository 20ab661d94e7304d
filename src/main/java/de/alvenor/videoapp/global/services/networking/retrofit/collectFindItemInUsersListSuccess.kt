/*
 * Emits a success state that wraps the data of a successful UserListsContainsItemResponse.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.UserListsContainsItemResponse

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<RetrofitDataState<UserListsContainsItemResponse>>.collectFindItemInUsersListSuccess(
  response: RetrofitApiResponse.ApiSuccessResponse<UserListsContainsItemResponse>
) {
  // No state is emitted when data is null.
  response.data?.let { emit(RetrofitDataState.success(it)) }
}
