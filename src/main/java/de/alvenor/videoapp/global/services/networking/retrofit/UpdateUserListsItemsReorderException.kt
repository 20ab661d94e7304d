/*
 * Emits the state handleException builds for an exception thrown by the list-item reorder call.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

/**
 * Declared on RetroRepositoryImpl so it can pass along that repository's stringUtils.
 */
private suspend fun RetroRepositoryImpl.updateUserListsItemsReorderException(
    collector: FlowCollector<RetrofitDataState<Unit>>,
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<Unit>
) = collector.emit(
    handleException(
        methodName = methodName,
        exception = e.exception,
        stringUtils = stringUtils
    )
)
