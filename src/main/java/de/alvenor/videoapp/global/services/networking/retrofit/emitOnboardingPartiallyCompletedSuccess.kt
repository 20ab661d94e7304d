/*
 * Reports a successful partial-completion onboarding call to the collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<RetrofitDataState<Unit>>.emitOnboardingPartiallyCompletedSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<Unit>
) {
    response.data
    // The response type is Unit, so the emitted success state carries Unit and no response data.
    emit(RetrofitDataState.success(Unit))
}
