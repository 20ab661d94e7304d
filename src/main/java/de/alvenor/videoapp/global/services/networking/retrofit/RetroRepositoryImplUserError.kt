/*
 * Emits onto a SessionData result flow the state that handleError builds from the method name and
 * the response's message.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

suspend inline fun FlowCollector<RetrofitDataState<RetrofitApiResponseModel.SessionData>>.emitUserError(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<RetrofitApiResponseModel.SessionData>
) {
    emit(
        handleError(methodName, e.message())
    )
}
