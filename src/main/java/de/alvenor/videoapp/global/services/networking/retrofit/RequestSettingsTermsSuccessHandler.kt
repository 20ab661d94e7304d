/*
 * Wraps the StaticPages data of a successful response in a success state and emits it to the
 * collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RetrofitDataState<RetrofitApiResponseModel.StaticPages>>.requestSettingsTermsSuccessHandler(
    response: RetrofitApiResponse.ApiSuccessResponse<RetrofitApiResponseModel.StaticPages>
) {
    // Null data emits nothing, so the collector gets no state.
    response.data?.let {
        emit(RetrofitDataState.success(it))
    }
}
