/*
 * Emits a successful ratings response's map of string keys to integer values as a success state;
 * an empty map is still emitted.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RetrofitDataState<Map<String, Int>>>.emitUserVideoRatingsSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<Map<String, Int>>
) {
    // A response without data emits nothing
    response.data?.let { emit(RetrofitDataState.success(it)) }
}
