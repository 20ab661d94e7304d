/*
 * Loads and saves the user's yoga profile through the API, caching the last parsed UserProfileVO
 * so that question lookups can answer synchronously. The constructor starts a fetch, but
 * getQuestionById and getQuestions read only the cache, so they return null until a GET has
 * completed. Each network call wraps the request Task in a TaskCompletionSource, so request errors
 * and parse exceptions surface as a faulted Task.
 */
package de.alvenor.videoapp.myprofile.data.api

import bolts.Task
import bolts.TaskCompletionSource
import com.google.gson.Gson
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.myprofile.data.model.UserProfileVO
import de.alvenor.videoapp.onboarding.model.requests.UserAnswersRequest
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import de.alvenor.videoapp.onboarding.model.vos.UserQA
import org.json.JSONObject

/**
 * Specific for save/update Yoga profile questions
 */
class YogaProfileService(private val apiRequestService: IApiRequestService): IYogaProfileService {

    /**
     * Written only after a successful GET and parse; a failed fetch leaves the previous value in
     * place.
     */
    private var userProfile: UserProfileVO? = null

    init {
        // The returned Task is discarded, so a failure here shows only as the cache staying null.
        getYogaProfile()
    }

    override fun getYogaProfile(): Task<UserProfileVO> {
        val taskCompletionSource = TaskCompletionSource<UserProfileVO>()

        apiRequestService.request(Constants.APIPath.YogaProfile.path(), ApiRequestService.Method.GET).continueWith {
            if (it.isFaulted) {
                taskCompletionSource.setError(it.error)
            } else {
                try {
                    val result = it.result
                    // Gson returns null for an empty body; that null is cached and delivered as
                    // the result.
                    val returnValue: UserProfileVO? = Gson().fromJson(result, UserProfileVO::class.java)
                    userProfile = returnValue
                    taskCompletionSource.setResult(returnValue)
                } catch (e: Exception) {
                    taskCompletionSource.setError(e)
                }


            }
        }

        return taskCompletionSource.task
    }

    override fun getQuestionById(questionId:Int): OnboardingQuestionVO? {
        var question: OnboardingQuestionVO? = null

        userProfile?.yogaProfileQuestionAnswers?.let { yogaProfileQuestionAnswers ->
            for (qa in yogaProfileQuestionAnswers) {
                // With duplicate question ids, the first match in list order is returned.
                if(qa.questionId == questionId){
                    question = qa
                    break
                }
            }
        }

        return question
    }

    override fun getQuestions(): List<OnboardingQuestionVO>? {
        return userProfile?.yogaProfileQuestionAnswers
    }

    override fun saveMyProfile(qa: Map<Int, List<Int>>, idOfAnswerNeededToBeSubmittedEmpty: Int): Task<JSONObject> {
        val taskCompletionSource = TaskCompletionSource<JSONObject>()

        val answeredQuestions: MutableList<UserQA> = mutableListOf()
        qa.forEach {
            // ein edge case soll dabei rauskommen, dass man diese fragen leer abschicken muss
            if(!it.value.isNullOrEmpty() || idOfAnswerNeededToBeSubmittedEmpty == it.key){
                answeredQuestions.add(UserQA(questionId = it.key, answers = it.value))
            }
        }

        val userAnswers = UserAnswersRequest(answers = answeredQuestions)
        val gsonObj = Gson().toJson(userAnswers)
        // The Gson JSON string is parsed back into a JSONObject because request takes its body in
        // that form.
        val body = JSONObject(gsonObj)
        apiRequestService.request(Constants.APIPath.YogaProfile.path(), ApiRequestService.Method.PUT, body = body).continueWith {
            if (it.isFaulted) {
                taskCompletionSource.setError(it.error)
            } else {
                val jsonObject = it.result as JSONObject
                taskCompletionSource.setResult(jsonObject)
            }
        }

        return taskCompletionSource.task
    }
}
