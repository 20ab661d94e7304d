/*
 * When the locale update call throws, emits the state handleException builds, using the same
 * collector as its session-data success.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

/**
 * The extension receiver supplies stringUtils.
 */
private suspend fun RetroRepositoryImpl.updateUserLocaleException(
    collector: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.SessionData>>,
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<RetrofitApiResponseModel.SessionData>
) = collector.emit(
    handleException(
        methodName = methodName,
        exception = e.exception,
        stringUtils = stringUtils
    )
)
