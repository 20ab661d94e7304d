/*
 * Emits a success state to the collector, putting Unit in place of null response data, so a
 * success response always produces a success state.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun RetroRepositoryImpl.submitUserAccountDeletionConfirmationSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<Unit>,
    collector: FlowCollector<RetrofitDataState<Unit>>
) {
    collector.emit(RetrofitDataState.success(response.data ?: Unit))
}
