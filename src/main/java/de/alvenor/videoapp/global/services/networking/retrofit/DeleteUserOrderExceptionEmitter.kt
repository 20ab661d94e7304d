/*
 * Emits an error state for a delete-user-order call that ended in an exception. handleException
 * gets the method name, the throwable and the repository's stringUtils, and its result is emitted
 * once.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RetrofitDataState<Unit>>.emitDeleteUserOrderException(
    methodName: String,
    exception: RetrofitApiResponse.ApiFailureResponse.Exception<Unit>,
    retroRepositoryImpl: RetroRepositoryImpl
) {
    val exceptionState =
        handleException<Unit>(methodName, exception.exception, retroRepositoryImpl.stringUtils)
    emit(value = exceptionState)
}
