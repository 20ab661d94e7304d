/*
 * Wraps the data of a successful static-pages response in a success state and emits it on the
 * given flow collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiSuccessResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.StaticPages
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun privacyEnSuccess(
        response: ApiSuccessResponse<StaticPages>,
        collector: FlowCollector<RetrofitDataState<StaticPages>>
) {

    // When data is null, let is skipped and no state is emitted for this response.
    response.data?.let { stateMessage ->
        collector.emit(RetrofitDataState.success(stateMessage))
    }
}
