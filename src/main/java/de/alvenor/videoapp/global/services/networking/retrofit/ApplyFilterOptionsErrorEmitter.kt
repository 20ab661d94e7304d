/*
 * Turns a failed apply-filter-options reply into an error state on the flow. The error's message
 * and the caller's method name go to handleError, and the state it returns is emitted once.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.searchFilters.data.dataModel.ApplyFilterOptionCategoriesResponse
import kotlinx.coroutines.flow.FlowCollector

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun FlowCollector<RetrofitDataState<ApplyFilterOptionCategoriesResponse>>.emitApplyFilterOptionsError(
    methodName: String,
    error: RetrofitApiResponse.ApiFailureResponse.Error<ApplyFilterOptionCategoriesResponse>
) {
    val errorMessage = error.message
    val errorState = handleError<ApplyFilterOptionCategoriesResponse>(methodName, errorMessage)
    emit(value = errorState)
}
