/*
 * Emits an error state for an apply-filter-options call that ended in an exception.
 * handleException receives the method name, the caught throwable and the repository's stringUtils,
 * and its result is emitted once on the collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.searchFilters.data.dataModel.ApplyFilterOptionCategoriesResponse
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RetrofitDataState<ApplyFilterOptionCategoriesResponse>>.emitApplyFilterOptionsException(
    methodName: String,
    exception: RetrofitApiResponse.ApiFailureResponse.Exception<ApplyFilterOptionCategoriesResponse>,
    retroRepositoryImpl: RetroRepositoryImpl
) {
    val exceptionState =
        handleException<ApplyFilterOptionCategoriesResponse>(methodName, exception.exception, retroRepositoryImpl.stringUtils)
    emit(value = exceptionState)
}
