package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

/**
 * The response is not read; every success emits the same Unit state.
 */
suspend fun emitUpdateYogaProfileSuccess(
    emitter: FlowCollector<RetrofitDataState<Unit>>, response: RetrofitApiResponse.ApiSuccessResponse<Unit>
){
    // The body carries no data, so success is always reported with Unit
    emitter.emit(RetrofitDataState.success(Unit))
}
