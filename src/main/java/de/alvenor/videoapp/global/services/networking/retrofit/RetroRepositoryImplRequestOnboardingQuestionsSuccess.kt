/*
 * Forwards a successful onboarding-questions response to the caller's flow as a success state
 * wrapping the list.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun RetroRepositoryImpl.requestOnboardingQuestionsSuccess(
    responseFlow: FlowCollector<RetrofitDataState<List<OnboardingQuestionVO>>>,
    response: RetrofitApiResponse.ApiSuccessResponse<List<OnboardingQuestionVO>>
) {
    // If the response has null data, nothing is emitted, so collectors get no value for this
    // response.
    response.data?.also {
        responseFlow.emit(RetrofitDataState.success(it))
    }
}
