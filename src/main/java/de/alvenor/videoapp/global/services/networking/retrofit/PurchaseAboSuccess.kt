/*
 * Emits a success state for a completed subscription purchase.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

/**
 * Submit erfolgreich
 */
private suspend fun purchaseAboSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<Unit>,
    collector: FlowCollector<RetrofitDataState<Unit>>,
){
    // Without a safe call, let runs even on null data, so success with Unit is always emitted.
    response.data.let {
        collector.emit(RetrofitDataState.success(Unit))
    }
}
