/*
 * Turns an exception-type API failure into one emitted state, built by handleException from the
 * stored method name, the caught exception and the repository's stringUtils.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal class SubmitRegisterDeviceExceptionEmitter(
    private val collector: FlowCollector<RetrofitDataState<Unit>>,
    private val methodName: String,
    private val repository: RetroRepositoryImpl
) {
    suspend operator fun invoke(error: RetrofitApiResponse.ApiFailureResponse.Exception<Unit>) =
        collector.emit(handleException(methodName, error.exception, repository.stringUtils))
}
