/*
 * Emits a success state for an apply-filter-options reply, but only when the reply carries data.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.searchFilters.data.dataModel.ApplyFilterOptionCategoriesResponse
import kotlinx.coroutines.flow.FlowCollector

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun FlowCollector<RetrofitDataState<ApplyFilterOptionCategoriesResponse>>.emitApplyFilterOptionsSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<ApplyFilterOptionCategoriesResponse>
) {
    // When the body is null, nothing is emitted, so collectors see no state at all for this
    // response.
    response.data?.let { data ->
        val successState = RetrofitDataState.success(data)
        emit(value = successState)
    }
}
