/*
 * Turns an error response for a static-pages request into a data state and emits it to the
 * supplied flow collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

class RequestSettingsImprintErrorEmitter(
        private val collector: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.StaticPages>>,
        private val methodName: String
) {

    suspend fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Error<RetrofitApiResponseModel.StaticPages>) {
        val message = e.message
        // Only the failure's message and the stored method name reach handleError.
        collector.emit(handleError(methodName, message))
    }

}
