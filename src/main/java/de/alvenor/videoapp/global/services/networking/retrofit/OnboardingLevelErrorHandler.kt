/*
 * Reports an error failure of a LevelVO request to a flow collector as a single emitted state.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.onboarding.model.vos.LevelVO
import kotlinx.coroutines.flow.FlowCollector

class OnboardingLevelErrorHandler(
        private val flow: FlowCollector<RetrofitDataState<LevelVO>>,
        private val methodName: String
) {

    suspend operator fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Error<LevelVO>) {
        // The emitted state is built by handleError on the method name from the error's message.
        flow.emit(methodName.handleError(e.message()))
    }

}
