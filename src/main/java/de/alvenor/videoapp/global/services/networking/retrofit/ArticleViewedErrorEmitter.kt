/*
 * Turns a failed article-viewed reply into an error state. The error message and method name go to
 * handleError, and its state is emitted once.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun FlowCollector<RetrofitDataState<Unit>>.emitArticleViewedError(
    methodName: String,
    error: RetrofitApiResponse.ApiFailureResponse.Error<Unit>
) {
    val errorMessage = error.message
    val errorState = handleError<Unit>(methodName, errorMessage)
    emit(value = errorState)
}
