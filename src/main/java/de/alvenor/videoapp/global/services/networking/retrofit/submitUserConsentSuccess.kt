/*
 * Emits a success state for a Unit response; null data becomes Unit, so the collector receives a
 * success state every time.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun RetroRepositoryImpl.submitUserConsentSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<Unit>,
    collector: FlowCollector<RetrofitDataState<Unit>>
) {
    collector.emit(RetrofitDataState.success(response.data ?: Unit))
}
