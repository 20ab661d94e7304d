package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

/* USER
* ======================================================================================= */
suspend inline fun FlowCollector<RetrofitDataState<RetrofitApiResponseModel.SessionData>>.emitUserSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<RetrofitApiResponseModel.SessionData>
) {
    // A success response with null data emits nothing, so collectors receive no state from this
    // call; only non-null data becomes a success state.
    response.data?.let { data ->
        emit(RetrofitDataState.success(data))
    }
}
