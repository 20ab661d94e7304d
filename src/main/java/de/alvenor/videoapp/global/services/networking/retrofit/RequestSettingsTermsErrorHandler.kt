/*
 * Passes an API error from a StaticPages request to handleError with the method name and error
 * message, then emits the resulting state.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RetrofitDataState<RetrofitApiResponseModel.StaticPages>>.requestSettingsTermsErrorHandler(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<RetrofitApiResponseModel.StaticPages>
) {
    // Emits exactly one state and does not throw the error on.
    emit(handleError(methodName, e.message))
}
