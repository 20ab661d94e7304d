/*
 * Emits a success state holding the parsed list-submission response body to the collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.SubmitUserListResponse
import kotlinx.coroutines.flow.FlowCollector

private suspend fun RetroRepositoryImpl.submitUserListSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<SubmitUserListResponse>,
    collector: FlowCollector<RetrofitDataState<SubmitUserListResponse>>
) {
    // Null data emits nothing, so the collector gets no state for this response; the Unit handlers
    // put Unit in its place instead.
    response.data?.let { data ->
        collector.emit(RetrofitDataState.success(data))
    }
}
