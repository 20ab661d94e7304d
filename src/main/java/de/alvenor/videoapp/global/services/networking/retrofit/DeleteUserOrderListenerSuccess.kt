/*
 * Emits a success state to the collector for a successful Unit-typed API response, using Unit when
 * the body is null.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal class DeleteUserOrderListenerSuccess(
    private val collector: FlowCollector<RetrofitDataState<Unit>>
) {
    suspend operator fun invoke(
        response: RetrofitApiResponse.ApiSuccessResponse<Unit>
    ) {
        val data = response.data
        collector.emit(RetrofitDataState.success(data ?: Unit))
    }
}
