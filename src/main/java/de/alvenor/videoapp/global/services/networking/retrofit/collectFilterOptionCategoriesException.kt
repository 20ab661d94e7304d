/*
 * Turns an exception failure from the filter option categories call into one emitted state, using
 * handleException with the method name, the exception and the repository's stringUtils.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterOptionCategoriesResponse

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<RetrofitDataState<FilterOptionCategoriesResponse>>.collectFilterOptionCategoriesException(
  methodName: String, failure: RetrofitApiResponse.ApiFailureResponse.Exception<FilterOptionCategoriesResponse>,
  repository: RetroRepositoryImpl
) {
  emit(methodName.handleException(failure.exception, repository.stringUtils))
}
