/*
 * Defines the service layer beneath the use case: asynchronous Bolts tasks for network work, plus
 * one synchronous lookup by id; the answer maps it takes use int keys with lists of ints.
 */
package de.alvenor.videoapp.onboarding.model.api

import bolts.Task

import de.alvenor.videoapp.onboarding.model.vos.LevelVO
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import de.alvenor.videoapp.onboarding.model.vos.RecommendedVideosVO

interface IOnboardingQuestionsService {

    fun getOnboardingQuestions(): Task<List<OnboardingQuestionVO>>

    fun setPartiallyOnboardingCompleted(): Task<String>

    fun setSkipOnboardingProcess(): Task<String>

    fun getQuestionById(id: Int): OnboardingQuestionVO

    fun fetchUserCurrentLevel(qa: Map<Int, List<Int>>): Task<LevelVO>

    fun fetchRecommendedVideosLists(qa: Map<Int, List<Int>>): Task<RecommendedVideosVO>
}
