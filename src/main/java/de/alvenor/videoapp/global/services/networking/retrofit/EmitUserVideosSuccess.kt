/*
 * Emits a success state for a user-videos response whose data is present.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.model.api.response.UserVideosResponse
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<RetrofitDataState<UserVideosResponse>>.emitUserVideosSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<UserVideosResponse>
) {
    // With null data nothing is emitted, so the collector gets no state at all for this call.
    response.data?.let {
        val successData = RetrofitDataState.success(it)
        emit(successData)
    }
}
