/*
 * Passes the exception carried by a failed Unit response to handleException, together with the
 * method name and the repository's stringUtils, and emits the returned state to the collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiFailureResponse
import kotlinx.coroutines.flow.FlowCollector

suspend fun emitResetPasswordException(
    collector: FlowCollector<RetrofitDataState<Unit>>,
    methodName: String,
    e: ApiFailureResponse.Exception<Unit>,
    repository: RetroRepositoryImpl
) {
    collector.emit(
        handleException(methodName, e.exception, repository.stringUtils)
    )
}
