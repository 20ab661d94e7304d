/*
 * Declares the domain contract for onboarding: loading the question list, looking up one question,
 * sending int-keyed answers to obtain a level or video recommendations, and marking onboarding
 * partly done or skipped.
 */
package de.alvenor.videoapp.onboarding.domain

import bolts.Task

import de.alvenor.videoapp.onboarding.model.vos.LevelVO
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import de.alvenor.videoapp.onboarding.model.vos.RecommendedVideosVO

interface IOnboardingQuestionsUseCase {

    fun getOnboardingQuestions(): Task<List<OnboardingQuestionVO>>

    fun getQuestionById(id: Int): OnboardingQuestionVO

    fun getUserLevel(answers: Map<Int, List<Int>>): Task<LevelVO>

    fun getRecommendedVideos(answers: Map<Int, List<Int>>): Task<RecommendedVideosVO>

    fun setPartiallyOnboardingCompleted(): Task<String>

    fun setSkipOnboardingProcess(): Task<String>
}
