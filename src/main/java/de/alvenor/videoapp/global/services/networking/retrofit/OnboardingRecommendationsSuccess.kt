/*
 * Emits a success state carrying the recommended-videos data of a successful response.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.onboarding.model.vos.RecommendedVideosVO
import kotlinx.coroutines.flow.FlowCollector

/**
 * Ergebnis ok --> Sende Empfehlungen-Daten weiter
 */
private suspend fun onboardingRecommendationsSuccess(
    response: RetrofitApiResponse.ApiSuccessResponse<RecommendedVideosVO>,
    collector: FlowCollector<RetrofitDataState<RecommendedVideosVO>>,
) {
    // If data is null, nothing is emitted, so the collector gets no state for this response.
    response.data?.let {
        collector.emit(RetrofitDataState.success(it))
    }
}
