/*
 * Reports an exception failure of a LevelVO request by emitting one state into the wrapped
 * collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.onboarding.model.vos.LevelVO
import kotlinx.coroutines.flow.FlowCollector

class OnboardingLevelExceptionHandler(
        private val flow: FlowCollector<RetrofitDataState<LevelVO>>,
        private val methodName: String,
        private val repository: RetroRepositoryImpl
)  {

    suspend operator fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Exception<LevelVO>) {
        // The method name is the receiver of handleException, which also takes the exception and
        // repository.stringUtils.
        flow.emit(methodName.handleException(e.exception, repository.stringUtils))
    }

}
