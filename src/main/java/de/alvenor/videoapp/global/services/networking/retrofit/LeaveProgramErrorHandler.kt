/*
 * Reports an error failure of a ProgramResponse request to a flow collector as a single emitted
 * state.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

class LeaveProgramErrorHandler(
        private val flow: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.ProgramResponse>>,
        private val methodName: String
) {

    suspend operator fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Error<RetrofitApiResponseModel.ProgramResponse>) {
        // The state is built by handleError on the method name from the error's message.
        flow.emit(methodName.handleError(e.message()))
    }

}
