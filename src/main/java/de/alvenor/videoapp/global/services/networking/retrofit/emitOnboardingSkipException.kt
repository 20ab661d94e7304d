/*
 * Emits the state that handleException builds for an exception thrown during the onboarding-skip
 * call.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend inline fun FlowCollector<RetrofitDataState<Unit>>.emitOnboardingSkipException(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<Unit>,
    repository: RetroRepositoryImpl
) {
    // The repository is needed here only for its stringUtils.
    emit(handleException(methodName, e.exception, repository.stringUtils))
}
