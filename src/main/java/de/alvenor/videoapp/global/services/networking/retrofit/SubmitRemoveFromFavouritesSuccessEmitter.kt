/*
 * Emits a success state for a Unit-typed response, replacing null data with Unit so that success
 * always carries a non-null value.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal class SubmitRemoveFromFavouritesSuccessEmitter(
    private val collector: FlowCollector<RetrofitDataState<Unit>>
) {
    suspend operator fun invoke(response: RetrofitApiResponse.ApiSuccessResponse<Unit>) =
        collector.emit(RetrofitDataState.success(response.data ?: Unit))
}
