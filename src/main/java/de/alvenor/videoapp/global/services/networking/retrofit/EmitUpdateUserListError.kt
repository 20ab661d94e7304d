/*
 * Converts an error response from the user list update call into an error state via handleError,
 * built from the response message, and emits it downstream.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RetrofitDataState<Unit>>.emitUpdateUserListError(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<Unit>
) {
    // Handle Error
    val handleErrorState = handleError<Unit>(methodName, e.message())

    // Emit the error state
    emit(handleErrorState)
}
