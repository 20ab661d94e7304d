/*
 * Declares the yoga-profile operations: an asynchronous fetch and save that return bolts Tasks,
 * plus synchronous question lookups that can return null. saveMyProfile's second parameter
 * defaults to -1.
 */
package de.alvenor.videoapp.myprofile.data.api

import bolts.Task
import de.alvenor.videoapp.myprofile.data.model.UserProfileVO
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import org.json.JSONObject

/**
 * Specific for save/update Yoga profile questions
 */
interface IYogaProfileService {

    fun getYogaProfile(): Task<UserProfileVO>

    fun getQuestionById(questionId:Int): OnboardingQuestionVO?

    fun getQuestions(): List<OnboardingQuestionVO>?

    fun saveMyProfile(qa: Map<Int, List<Int>>, idOfAnswerNeededToBeSubmittedEmpty:Int = -1): Task<JSONObject>
}
