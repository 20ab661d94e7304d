/*
 * Emits a success state for the article-viewed call. The payload is always Unit, whatever the
 * response body holds.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun FlowCollector<RetrofitDataState<Unit>>.emitArticleViewedSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<Unit>
) {
    response.data
    val successState = RetrofitDataState.success(Unit)
    emit(value = successState)
}
