package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits exactly one success state carrying the Unit payload of a successful password update.
 */
internal suspend fun FlowCollector<RetrofitDataState<Unit>>.emitUpdatePasswordSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<Unit>
) {
    // Extract the actual data object
    val data = response.data

    // Emit the success state with the actual data object
    emit(RetrofitDataState.success(data ?: Unit))
}
