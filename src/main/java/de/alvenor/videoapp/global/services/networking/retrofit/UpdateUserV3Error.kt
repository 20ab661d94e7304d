/*
 * When the V3 user update returns an error response, emits the state handleError builds from the
 * method name and message.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun RetroRepositoryImpl.updateUserV3Error(
    collector: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.SessionData>>,
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<RetrofitApiResponseModel.SessionData>
) = collector.emit(handleError(methodName = methodName, message = e.message))
