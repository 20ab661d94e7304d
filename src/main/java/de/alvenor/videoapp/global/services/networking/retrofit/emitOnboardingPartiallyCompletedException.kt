/*
 * Emits the state that handleException builds for an exception thrown during the
 * partial-completion onboarding call.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

private suspend inline fun FlowCollector<RetrofitDataState<Unit>>.emitOnboardingPartiallyCompletedException(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<Unit>,
    repository: RetroRepositoryImpl
) {
    // The repository is passed only so that its stringUtils can be handed to handleException.
    emit(handleException(methodName, e.exception, repository.stringUtils))
}
