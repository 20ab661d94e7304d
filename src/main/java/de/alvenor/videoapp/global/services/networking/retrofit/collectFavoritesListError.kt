/*
 * Emits one state per API error response, built by handleError from the caller's method name and
 * the error's message.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<RetrofitDataState<RetrofitApiResponseModel.FavoritesList>>.collectFavoritesListError(
  methodName: String, error: RetrofitApiResponse.ApiFailureResponse.Error<RetrofitApiResponseModel.FavoritesList>
) {
  emit(methodName.handleError(error.message()))
}
