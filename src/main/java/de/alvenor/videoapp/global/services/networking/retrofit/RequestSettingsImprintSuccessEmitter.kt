/*
 * Emits a success state carrying the static-pages body to the supplied flow collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

class RequestSettingsImprintSuccessEmitter(private val collector: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.StaticPages>>) {

    suspend fun invoke(response: RetrofitApiResponse.ApiSuccessResponse<RetrofitApiResponseModel.StaticPages>) {
        val body = response.data
        // If the body is null, nothing is emitted, so collectors see no value for this response.
        if (body != null) {
            collector.emit(RetrofitDataState.success(body))
        }
    }

}
