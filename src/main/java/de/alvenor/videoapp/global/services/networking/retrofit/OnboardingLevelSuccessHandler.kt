/*
 * Passes a successful LevelVO result to a flow collector, wrapped by RetrofitDataState.success.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.onboarding.model.vos.LevelVO
import kotlinx.coroutines.flow.FlowCollector

class OnboardingLevelSuccessHandler(
        private val flow: FlowCollector<RetrofitDataState<LevelVO>>
) {

    suspend operator fun invoke(response: RetrofitApiResponse.ApiSuccessResponse<LevelVO>) {
            // If data is null, the call returns without emitting anything to the collector.
            response.data?.let { flow.emit(RetrofitDataState.success(it)) }
    }

}
