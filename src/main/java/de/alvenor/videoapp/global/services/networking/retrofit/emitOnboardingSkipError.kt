/*
 * Turns an onboarding-skip error response into an emitted flow state, built by handleError from
 * the method name and server message.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend inline fun FlowCollector<RetrofitDataState<Unit>>.emitOnboardingSkipError(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<Unit>
) {
    emit(handleError(methodName, e.message))
}
