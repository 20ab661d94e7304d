/*
 * Converts an exception raised during the password update call into an error state via
 * handleException, which also gets the repository's stringUtils, and emits that state to the
 * collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RetrofitDataState<Unit>>.emitUpdatePasswordException(
    methodName: String,
    repository: RetroRepositoryImpl,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<Unit>
) {
    // Handle Exception
    val handleExceptionState = handleException<Unit>(methodName, e.exception, repository.stringUtils)

    // Emit the error state
    emit(handleExceptionState)
}
