/*
 * Hands the exception from a failed Unit response, with the method name and repository's
 * stringUtils, to handleException and emits the resulting state.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiFailureResponse
import kotlinx.coroutines.flow.FlowCollector

suspend fun emitUnregisterDeviceException(
    collector: FlowCollector<RetrofitDataState<Unit>>,
    methodName: String,
    e: ApiFailureResponse.Exception<Unit>,
    repository: RetroRepositoryImpl
) {
    collector.emit(
        handleException(methodName, e.exception, repository.stringUtils)
    )
}
