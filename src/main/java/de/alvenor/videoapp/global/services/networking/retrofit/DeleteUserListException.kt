/*
 * Converts an exception failure from a Unit-typed call into the state that handleError builds, and
 * emits that state to the collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal class DeleteUserListException(
    private val collector: FlowCollector<RetrofitDataState<Unit>>,
    private val methodName: String,
    private val repository: RetroRepositoryImpl
) {
    suspend operator fun invoke(
        e: RetrofitApiResponse.ApiFailureResponse.Exception<Unit>
    ) {
        // Passes the repository's stringUtils to handleError, along with the method name and the
        // thrown exception.
        val exception = handleException<Unit>(
            methodName,
            e.exception,
            repository.stringUtils
        )
        collector.emit(exception)
    }
}
