/*
 * Hands the exception wrapped in a failed SessionData response to handleException, along with the
 * method name and the repository's stringUtils, then emits the state that call returns to the
 * collector, suspending until the collector accepts it.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiFailureResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.SessionData
import kotlinx.coroutines.flow.FlowCollector

suspend fun emitSignUpException(
    collector: FlowCollector<RetrofitDataState<SessionData>>,
    methodName: String,
    e: ApiFailureResponse.Exception<SessionData>,
    repository: RetroRepositoryImpl
) {
    collector.emit(
        handleException(methodName, e.exception, repository.stringUtils)
    )
}
