/*
 * Emits the state that handleException builds when the onboarding-recommendations call threw,
 * using the repository's stringUtils.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.onboarding.model.vos.RecommendedVideosVO
import kotlinx.coroutines.flow.FlowCollector

/**
 * Ergebnis nicht ok --> Gib Fehlermeldung zurück
 */
private suspend fun onboardingRecommendationsException(
    collector: FlowCollector<RetrofitDataState<RecommendedVideosVO>>,
    methodName: String,
    repository: RetroRepositoryImpl,
    exception: RetrofitApiResponse.ApiFailureResponse.Exception<RecommendedVideosVO>,
) {
    // The repository is used only for its stringUtils, and the wrapped exception is handed over
    // rather than its wrapper.
    collector.emit(
        handleException(
            methodName = methodName,
            exception = exception.exception,
            stringUtils = repository.stringUtils,
        )
    )
}
