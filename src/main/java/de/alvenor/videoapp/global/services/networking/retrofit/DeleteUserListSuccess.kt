/*
 * Emits a success state to the collector for a successful Unit-typed API response.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal class DeleteUserListSuccess(
    private val collector: FlowCollector<RetrofitDataState<Unit>>
) {
    suspend operator fun invoke(
        response: RetrofitApiResponse.ApiSuccessResponse<Unit>
    ) {
        val data = response.data
        // A null body becomes Unit, so success is still emitted when the response has no data.
        collector.emit(RetrofitDataState.success(data ?: Unit))
    }
}
