/*
 * Wraps the payload of a successful BookmarksList response in a success state and emits it on the
 * collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

class BookmarksListSuccessHandler(
    private val collector: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.BookmarksList>>
) {
    suspend operator fun invoke(response: RetrofitApiResponse.ApiSuccessResponse<RetrofitApiResponseModel.BookmarksList>) {
        // When data is null, nothing is emitted, so the collector receives no state for that
        // response.
        response.data?.run {
            collector.emit(
                RetrofitDataState.success(this)
            )
        }
    }
}
