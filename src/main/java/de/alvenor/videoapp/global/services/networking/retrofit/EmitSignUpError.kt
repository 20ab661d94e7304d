/*
 * Emits to a SessionData-typed collector whatever data state handleError builds from the given
 * method name and the error response's message, without any other processing.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiFailureResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.SessionData
import kotlinx.coroutines.flow.FlowCollector

suspend fun emitSignUpError(
    collector: FlowCollector<RetrofitDataState<SessionData>>,
    methodName: String,
    e: ApiFailureResponse.Error<SessionData>
) {
    collector.emit(handleError(methodName, e.message))
}
