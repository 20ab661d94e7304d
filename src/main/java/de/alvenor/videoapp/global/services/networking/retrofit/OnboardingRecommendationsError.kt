/*
 * Turns a failed onboarding-recommendations response into a data state built by handleError, and
 * emits it on the flow collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.onboarding.model.vos.RecommendedVideosVO
import kotlinx.coroutines.flow.FlowCollector

/**
 * Ergebnis nicht ok --> Gib Fehlermeldung zurück
 */
private suspend fun onboardingRecommendationsError(
    collector: FlowCollector<RetrofitDataState<RecommendedVideosVO>>,
    methodName: String,
    error: RetrofitApiResponse.ApiFailureResponse.Error<RecommendedVideosVO>,
) {
    // Only the error's message is passed on, with no response code.
    collector.emit(handleError(methodName = methodName, message = error.message))
}
