/*
 * Emits one state for a filter option categories error response, built by handleError from the
 * method name and the error's message.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterOptionCategoriesResponse

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<RetrofitDataState<FilterOptionCategoriesResponse>>.collectFilterOptionCategoriesError(
  methodName: String, error: RetrofitApiResponse.ApiFailureResponse.Error<FilterOptionCategoriesResponse>
) {
  emit(methodName.handleError(error.message()))
}
