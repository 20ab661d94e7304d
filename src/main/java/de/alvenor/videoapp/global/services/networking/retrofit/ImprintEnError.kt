/*
 * Turns an error-type failure from a static-pages request into a state via handleError and emits
 * it on the given flow collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiFailureResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.StaticPages
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun imprintEnError(
    collector: FlowCollector<RetrofitDataState<StaticPages>>,
    methodName: String,
    e: ApiFailureResponse.Error<StaticPages>
) {
    // emit suspends until the downstream collector has handled the value; only the failure's
    // message and the caller's method name reach handleError.
    collector.emit(
        handleError(
            methodName = methodName,
            message = e.message
        )
    )
}
