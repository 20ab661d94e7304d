/*
 * Emits a success state wrapping the SessionData from a successful response, built with the
 * companion success factory.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiSuccessResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.SessionData
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitDataState.Companion.success
import kotlinx.coroutines.flow.FlowCollector

suspend fun emitSignUpSuccess(
    collector: FlowCollector<RetrofitDataState<SessionData>>,
    response: ApiSuccessResponse<SessionData>
) {
    // When the response data is null nothing is emitted, so the collector receives no value from
    // this call.
    response.data?.let { responseModelDto -> collector.emit(success(responseModelDto)) }
}
