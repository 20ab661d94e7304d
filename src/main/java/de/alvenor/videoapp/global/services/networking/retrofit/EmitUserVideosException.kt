/*
 * Wraps an exception from the user-videos API call into a data state and emits it to the
 * collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.model.api.response.UserVideosResponse
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<RetrofitDataState<UserVideosResponse>>.emitUserVideosException(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<UserVideosResponse>,
    retroRepositoryImpl: RetroRepositoryImpl
) {
    // Passes the repository's string utilities along with the thrown exception and the method
    // name.
    val exception = handleException<UserVideosResponse>(methodName, e.exception, retroRepositoryImpl.stringUtils)
    emit(exception)
}
