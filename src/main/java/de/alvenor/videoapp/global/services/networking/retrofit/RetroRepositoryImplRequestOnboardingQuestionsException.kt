/*
 * Reports an exception thrown during the onboarding-questions request. The caught exception, the
 * caller's method name and the repository's stringUtils go to handleException, and the returned
 * state is emitted on the caller's flow.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun RetroRepositoryImpl.requestOnboardingQuestionsException(
    responseFlow: FlowCollector<RetrofitDataState<List<OnboardingQuestionVO>>>,
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<List<OnboardingQuestionVO>>
) {
    responseFlow.emit(
        handleException(
            methodName = methodName,
            exception = e.exception,
            stringUtils = stringUtils
        )
    )
}
