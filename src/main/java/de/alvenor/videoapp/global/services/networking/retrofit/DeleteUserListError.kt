/*
 * Converts an error response from a Unit-typed call into the state that handleError builds from
 * the method name and message, and emits that state to the collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal class DeleteUserListError(
    private val collector: FlowCollector<RetrofitDataState<Unit>>,
    private val methodName: String
) {
    suspend operator fun invoke(
        e: RetrofitApiResponse.ApiFailureResponse.Error<Unit>
    ) {
        val errorResponse = handleError<Unit>(methodName, e.message())
        collector.emit(errorResponse)
    }
}
