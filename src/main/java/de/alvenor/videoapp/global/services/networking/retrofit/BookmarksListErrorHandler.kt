/*
 * Converts an API error response for a BookmarksList call into a state on the flow collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

class BookmarksListErrorHandler(
    private val collector: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.BookmarksList>>,
    private val methodName: String
) {
    /**
     * Passes message(e) and the stored method name to handleError and emits the result, suspending
     * until the collector accepts it.
     */
    suspend operator fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Error<RetrofitApiResponseModel.BookmarksList>) {
        collector.emit(
            handleError(
                methodName,
                message(e)
            )
        )
    }
}
