/*
 * Implements the onboarding service over an injected request service and parses JSON responses
 * with Gson. Construction starts a question download whose result is cached in a field.
 * getOnboardingQuestions serves that cache or reloads while it is empty, and getQuestionById
 * searches it synchronously. The answer methods turn the map into a request body, POST it and
 * parse the reply, while the two PATCH calls return the raw response task.
 */
package de.alvenor.videoapp.onboarding.model.api

import android.util.Log

import bolts.Task
import bolts.TaskCompletionSource

import com.android.volley.Request
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.alvenor.videoapp.global.helper.Constants.APIPath
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.onboarding.model.requests.UserAnswersRequest
import de.alvenor.videoapp.onboarding.model.vos.LevelVO
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import de.alvenor.videoapp.onboarding.model.vos.RecommendedVideosVO
import de.alvenor.videoapp.onboarding.model.vos.UserQA

import org.json.JSONObject

class OnboardingQuestionsService(private val apiRequestService: IApiRequestService): IOnboardingQuestionsService {

    private val TAG = this::class.simpleName

    /**
     * Stays empty until a load succeeds; only loadOnboardingQuestions writes it.
     */
    private var mQuestionsList: List<OnboardingQuestionVO> = listOf()

    /**
     * Starts loading at construction so the cache is usually filled before getQuestionById runs;
     * the returned task is not kept.
     */
    init {
        loadOnboardingQuestions()
    }

    private fun loadOnboardingQuestions(): Task<List<OnboardingQuestionVO>> {
        return apiRequestService.request(path = APIPath.OnboardingQuestions.path(), method = Request.Method.GET).continueWith {
            // Rethrowing inside continueWith faults the returned task with the original error, so
            // callers see the request failure rather than a parse attempt.
            if(it.isFaulted) {
                throw it.error
            }
            Log.d(TAG, it.result?.toString() ?: it.error?.toString() ?: "_")
            val type = object : TypeToken<List<OnboardingQuestionVO>>() {}.type
            val vo = Gson().fromJson<List<OnboardingQuestionVO>>(it.result.toString(), type)
            mQuestionsList = vo
            mQuestionsList
        }
    }

    override fun getOnboardingQuestions(): Task<List<OnboardingQuestionVO>> {
        val tcs = TaskCompletionSource<List<OnboardingQuestionVO>>()

        // A non-empty cache answers at once; an empty one, including after an empty server
        // response, triggers a new request on every call.
        if(mQuestionsList.isNotEmpty()) {
            tcs.setResult(mQuestionsList)
        } else {
            loadOnboardingQuestions().continueWith {
                // Forwards the load outcome, error or list, into the task already handed to the
                // caller.
                if(it.isFaulted) {
                    tcs.setError(it.error)
                } else {
                    tcs.setResult(it.result)
                }
            }
        }

        return tcs.task
    }

    override fun setPartiallyOnboardingCompleted(): Task<String> {
        return apiRequestService.request(path = APIPath.OnboardingPartiallyCompleted.path(), method = Request.Method.PATCH)
    }
    override fun setSkipOnboardingProcess(): Task<String> {
        return apiRequestService.request(path = APIPath.OnboardingSkip.path(), method = Request.Method.PATCH)
    }

    override fun getQuestionById(id: Int): OnboardingQuestionVO {
        // first throws NoSuchElementException when no question has this id, including before the
        // initial load has completed.
        return mQuestionsList.first { it.questionId == id }
    }

    override fun fetchUserCurrentLevel(qa: Map<Int, List<Int>>): Task<LevelVO> {
        val qaList: MutableList<UserQA> = mutableListOf()
        // Each entry becomes one UserQA, e.g. {3: [1, 4]} yields UserQA(3, [1, 4]); map iteration
        // order sets the list order.
        qa.forEach {
            qaList.add(UserQA(it.key, it.value))
        }

        val body = UserAnswersRequest(qaList)
        // Gson writes the request to a string, which JSONObject parses again to give the body
        // passed to request.
        val json = JSONObject(Gson().toJson(body))

        return apiRequestService.request(path = APIPath.OnboardingLevel.path(), method = Request.Method.POST,body = json)
            .continueWith {
                if(it.isFaulted) {
                    throw it.error
                }
                Log.d(TAG, it.result?.toString() ?: it.error?.toString() ?: "_")
                val type = object : TypeToken<LevelVO>() {}.type
                val vo = Gson().fromJson<LevelVO>(it.result.toString(), type)
                vo
            }
    }

    /**
     * Builds the same body as fetchUserCurrentLevel but posts to the recommendations path and
     * parses a RecommendedVideosVO.
     */
    override fun fetchRecommendedVideosLists(qa: Map<Int, List<Int>>): Task<RecommendedVideosVO> {
        val qaList: MutableList<UserQA> = mutableListOf()
        qa.forEach {
            qaList.add(UserQA(it.key, it.value))
        }

        val body = UserAnswersRequest(qaList)
        val json = JSONObject(Gson().toJson(body))

        return apiRequestService.request(path = APIPath.OnboardingRecommendations.path(), method = Request.Method.POST,body = json)
            .continueWith {
                if(it.isFaulted) {
                    throw it.error
                }
                Log.d(TAG, it.result?.toString() ?: it.error?.toString() ?: "_")
                val type = object : TypeToken<RecommendedVideosVO>() {}.type
                val vo = Gson().fromJson<RecommendedVideosVO>(it.result.toString(), type)
                vo
            }
    }
}
