/*
 * Emits a success state that wraps the data of a successful favorites list response.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<RetrofitDataState<RetrofitApiResponseModel.FavoritesList>>.collectFavoritesListSuccess(
  response: RetrofitApiResponse.ApiSuccessResponse<RetrofitApiResponseModel.FavoritesList>
) {
  // When data is null nothing is emitted, so the collector receives no state for this response.
  response.data?.let { emit(RetrofitDataState.success(it)) }
}
