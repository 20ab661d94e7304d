/*
 * Emits one state per API exception failure, built by handleException from the method name, the
 * caught exception and the repository's stringUtils.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<RetrofitDataState<RetrofitApiResponseModel.FavoritesList>>.collectFavoritesListException(
  methodName: String, failure: RetrofitApiResponse.ApiFailureResponse.Exception<RetrofitApiResponseModel.FavoritesList>,
  repository: RetroRepositoryImpl
) {
  emit(methodName.handleException(failure.exception, repository.stringUtils))
}
