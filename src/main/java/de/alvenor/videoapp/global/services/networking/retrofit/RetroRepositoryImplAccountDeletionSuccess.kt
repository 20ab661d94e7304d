package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

/* ACCOUNT DELETION
* ======================================================================================= */
suspend inline fun FlowCollector<RetrofitDataState<Unit>>.emitAccountDeletionSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<Unit>
) {
    // the response body carries no payload, success is always emitted with Unit
    emit(RetrofitDataState.success(Unit))
}
