/*
 * Reports a successful bookmark lists update to the collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiSuccessResponse
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun updateBookmarksListsSuccess(
    collector: FlowCollector<RetrofitDataState<Unit>>,
    response: ApiSuccessResponse<Unit>,
) {
    response.data
    // Success is emitted with Unit whatever the payload holds, so even a null body counts as
    // success.
    collector.emit(RetrofitDataState.success(Unit))
}
