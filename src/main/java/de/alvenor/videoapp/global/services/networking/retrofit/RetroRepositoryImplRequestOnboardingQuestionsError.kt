/*
 * When the onboarding-questions request gets an API error, the response's message and the caller's
 * method name go to handleError, and the resulting state is emitted to the flow's collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun RetroRepositoryImpl.requestOnboardingQuestionsError(
    responseFlow: FlowCollector<RetrofitDataState<List<OnboardingQuestionVO>>>,
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<List<OnboardingQuestionVO>>
) {
    responseFlow.emit(
        handleError(
            methodName = methodName,
            message = e.message()
        )
    )
}
