/*
 * Turns a partial-completion onboarding error response into an emitted flow state, built by
 * handleError from the method name and server message.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend inline fun FlowCollector<RetrofitDataState<Unit>>.emitOnboardingPartiallyCompletedError(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<Unit>
) {
    emit(handleError(methodName, e.message))
}
