package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

/**
 * The collector is typed Unit, so callers learn only that the submit succeeded.
 */
private suspend fun emitSubmitUserListItemsSuccess(
    collector: FlowCollector<RetrofitDataState<Unit>>,
    response: RetrofitApiResponse.ApiSuccessResponse<Unit>
) {
    // The response data is read but ignored; success is always reported with Unit.
    response.data
    collector.emit(RetrofitDataState.success(Unit))
}
