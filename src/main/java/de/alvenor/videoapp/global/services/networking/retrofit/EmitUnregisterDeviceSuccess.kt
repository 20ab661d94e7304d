/*
 * Reports a successful Unit-typed call to the collector by emitting one success state built from
 * Unit with the companion success factory.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiSuccessResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitDataState.Companion.success
import kotlinx.coroutines.flow.FlowCollector

// Emits success regardless of the (empty) response body.
suspend fun emitUnregisterDeviceSuccess(
    collector: FlowCollector<RetrofitDataState<Unit>>,
    response: ApiSuccessResponse<Unit>
) {
    collector.emit(success(Unit))
}
