/*
 * Emits onto a StaticPages result flow the state that handleException builds from the method name,
 * the thrown exception and the repository's stringUtils.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

suspend inline fun FlowCollector<RetrofitDataState<RetrofitApiResponseModel.StaticPages>>.emitSettingsTermsEnException(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<RetrofitApiResponseModel.StaticPages>,
    repository: RetroRepositoryImpl
) {
    emit(
        repository.run {
            handleException(methodName, e.exception, stringUtils = stringUtils)
        }
    )
}
