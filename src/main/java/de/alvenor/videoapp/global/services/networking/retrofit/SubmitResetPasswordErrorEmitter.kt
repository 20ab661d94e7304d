/*
 * Turns an API error response into one emitted state, built by handleError from the stored method
 * name and the error's message.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal class SubmitResetPasswordErrorEmitter(
    private val collector: FlowCollector<RetrofitDataState<Unit>>,
    private val methodName: String
) {
    suspend operator fun invoke(error: RetrofitApiResponse.ApiFailureResponse.Error<Unit>) =
        collector.emit(handleError(methodName, error.message))
}
