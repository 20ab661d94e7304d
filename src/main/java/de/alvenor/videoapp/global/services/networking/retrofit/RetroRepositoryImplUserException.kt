/*
 * Emits onto a SessionData result flow the state that handleException builds from the method name
 * and the captured exception.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

suspend inline fun FlowCollector<RetrofitDataState<RetrofitApiResponseModel.SessionData>>.emitUserException(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<RetrofitApiResponseModel.SessionData>,
    repository: RetroRepositoryImpl
) {
    emit(
        repository.run {
            handleException(methodName, e.exception, stringUtils = stringUtils)
        }
    )
}
