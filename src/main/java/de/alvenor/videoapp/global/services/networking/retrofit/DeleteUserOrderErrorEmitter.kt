/*
 * Turns a failed delete-user-order reply into an error state. It passes the method name and error
 * message to handleError, then emits the result once.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun FlowCollector<RetrofitDataState<Unit>>.emitDeleteUserOrderError(
    methodName: String,
    error: RetrofitApiResponse.ApiFailureResponse.Error<Unit>
) {
    val errorMessage = error.message
    val errorState = handleError<Unit>(methodName, errorMessage)
    emit(value = errorState)
}
