/*
 * Turns an error response for a running-programs request into a data state and emits it to the
 * supplied flow collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

class RequestRunningProgramsErrorEmitter(
        private val collector: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.ProgramResponse>>,
        private val methodName: String
) {

    suspend fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Error<RetrofitApiResponseModel.ProgramResponse>) {
        val message = e.message
        // Only the failure's message and the stored method name reach handleError.
        collector.emit(handleError(methodName, message))
    }

}
