/*
 * Emits a success state once device registration succeeds.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

/**
 * Ergebnis ok
 */
private suspend fun registerDeviceSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<Unit>,
    collector: FlowCollector<RetrofitDataState<Unit>>,
){
    // Because let is called without a safe call, it always runs, and Unit is sent whatever the
    // body holds.
    response.data.let {
        collector.emit(RetrofitDataState.success(Unit))
    }
}
