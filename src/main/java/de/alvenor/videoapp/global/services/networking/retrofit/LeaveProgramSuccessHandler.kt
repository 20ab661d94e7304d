/*
 * Passes a successful ProgramResponse result to a flow collector as a success state.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

class LeaveProgramSuccessHandler(
        private val flow: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.ProgramResponse>>
) {

    suspend operator fun invoke(response: RetrofitApiResponse.ApiSuccessResponse<RetrofitApiResponseModel.ProgramResponse>) {
        // If the payload is null, nothing is emitted, so collectors get no state for that
        // response.
        response.data?.let { flow.emit(RetrofitDataState.success(it)) }
    }

}
