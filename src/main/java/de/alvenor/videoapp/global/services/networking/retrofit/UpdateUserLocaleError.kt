/*
 * When a locale update fails, emits the state handleError builds from the method name and message,
 * on the same SessionData collector that success uses.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun RetroRepositoryImpl.updateUserLocaleError(
    collector: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.SessionData>>,
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<RetrofitApiResponseModel.SessionData>
) = collector.emit(handleError(methodName = methodName, message = e.message))
