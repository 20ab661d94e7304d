/*
 * Turns an exception from a StaticPages request into an emitted data state, using handleException
 * with the repository's stringUtils.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RetrofitDataState<RetrofitApiResponseModel.StaticPages>>.requestSettingsTermsExceptionHandler(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<RetrofitApiResponseModel.StaticPages>,
    impl: RetroRepositoryImpl,
) {
    // Only the stringUtils of impl is read here.
    emit(handleException(methodName, e.exception, impl.stringUtils))
}
