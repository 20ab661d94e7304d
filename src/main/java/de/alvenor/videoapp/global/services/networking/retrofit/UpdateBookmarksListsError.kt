/*
 * Emits the data state that handleError builds for an API error response to the bookmark lists
 * update, from the method name and the message taken from the response.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiFailureResponse
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun updateBookmarksListsError(
    collector: FlowCollector<RetrofitDataState<Unit>>,
    methodName: String,
    e: ApiFailureResponse.Error<Unit>,
) {
    collector.emit(
        handleError(methodName, message(e))
    )
}
