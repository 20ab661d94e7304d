/*
 * Wraps the data of a successful filter option categories response in a success state and emits
 * it.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterOptionCategoriesResponse

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<RetrofitDataState<FilterOptionCategoriesResponse>>.collectFilterOptionCategoriesSuccess(
  response: RetrofitApiResponse.ApiSuccessResponse<FilterOptionCategoriesResponse>
) {
  // Null data is skipped, which leaves the flow without any state for this response.
  response.data?.let { emit(RetrofitDataState.success(it)) }
}
