/*
 * Passes each onboarding use-case call straight to the injected service, one call apiece with no
 * change to arguments or results, so any caching, parsing and error behavior comes from that
 * service.
 */
package de.alvenor.videoapp.onboarding.domain

import bolts.Task

import de.alvenor.videoapp.onboarding.model.api.IOnboardingQuestionsService
import de.alvenor.videoapp.onboarding.model.vos.LevelVO
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import de.alvenor.videoapp.onboarding.model.vos.RecommendedVideosVO

class OnboardingQuestionsUseCase(
    private val questionsService: IOnboardingQuestionsService
    ):IOnboardingQuestionsUseCase {

    override fun getOnboardingQuestions(): Task<List<OnboardingQuestionVO>> {
        return questionsService.getOnboardingQuestions()
    }

    /**
     * Unlike the other methods this returns synchronously, so it can only see questions the
     * service has already loaded; with OnboardingQuestionsService the lookup throws when no id
     * matches.
     */
    override fun getQuestionById(id: Int): OnboardingQuestionVO {
        return questionsService.getQuestionById(id)
    }

    override fun getUserLevel(answers: Map<Int, List<Int>>): Task<LevelVO> {
        return questionsService.fetchUserCurrentLevel(answers)
    }

    override fun getRecommendedVideos(answers: Map<Int, List<Int>>): Task<RecommendedVideosVO> {
        return questionsService.fetchRecommendedVideosLists(answers)
    }
    override fun setPartiallyOnboardingCompleted(): Task<String> {
        return questionsService.setPartiallyOnboardingCompleted()
    }
    override fun setSkipOnboardingProcess(): Task<String> {
        return questionsService.setSkipOnboardingProcess()
    }

}
