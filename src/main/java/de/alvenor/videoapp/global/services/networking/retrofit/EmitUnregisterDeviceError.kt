/*
 * Emits to a Unit-typed collector the state that handleError builds from the method name and the
 * error's message.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiFailureResponse
import kotlinx.coroutines.flow.FlowCollector

suspend fun emitUnregisterDeviceError(
    collector: FlowCollector<RetrofitDataState<Unit>>,
    methodName: String,
    e: ApiFailureResponse.Error<Unit>
) {
    collector.emit(
        handleError(methodName, e.message)
    )
}
