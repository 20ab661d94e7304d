/*
 * Passes a successful join-program reply on to the collector as a success state that wraps its
 * ProgramResponse.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiSuccessResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.ProgramResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitDataState.Companion.success
import kotlinx.coroutines.flow.FlowCollector

internal class JoinProgramSuccessHandler(
    private val collector: FlowCollector<RetrofitDataState<ProgramResponse>>
) {
    /**
     * If data is null, nothing is emitted, so the collector gets no state at all for this reply
     * and anything waiting on the flow sees no result.
     */
    suspend operator fun invoke(response: ApiSuccessResponse<ProgramResponse>) {
        response.data?.let { data ->
            collector.emit(success(data))
        }
    }
}
