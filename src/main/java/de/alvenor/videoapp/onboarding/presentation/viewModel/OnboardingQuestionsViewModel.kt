/*
 * Keeps the state of the onboarding and yoga-profile questionnaire and forwards it to the use
 * case, the profile service and the sign-up and user-name commands, which all return bolts Tasks.
 * The shared state is selectedAnswers, a map from question id to selected answer ids.
 * selectAnswer, clearAnswer and updateExistingAnswers change it, while getUserLevel,
 * getRecommendedVideos, saveYogaProfile and the tracking map read it. Recommended-video requests
 * are reused by pairing each task with a copy of the answers it was started with, and a pair is
 * only reused while that copy still equals the current answers.
 */
package de.alvenor.videoapp.onboarding.presentation.viewModel

import android.content.Context
import androidx.lifecycle.ViewModel
import bolts.Task
import de.alvenor.videoapp.global.command.auth.SignupWithCredentialsCommand
import de.alvenor.videoapp.global.command.auth.SubmitUserNameCommand
import de.alvenor.videoapp.global.helper.AppConfig
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.global.services.i18n.MetadataHelper
import de.alvenor.videoapp.global.tracking.TrackingKey
import de.alvenor.videoapp.myprofile.data.api.IYogaProfileService
import de.alvenor.videoapp.onboarding.domain.IOnboardingQuestionsUseCase
import de.alvenor.videoapp.onboarding.model.vos.LevelVO
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import de.alvenor.videoapp.onboarding.model.vos.RecommendedVideosVO
import org.json.JSONObject
import java.util.Locale

class OnboardingQuestionsViewModel(
    private val useCase: IOnboardingQuestionsUseCase,
    private val service : IYogaProfileService
) : ViewModel() {

    private var registrationUserLevel: LevelVO? = null
    /**
     * A question can stay here as a key with an empty list after clearAnswer or deselection, so
     * callers should check for an empty list rather than for the key.
     */
    private val selectedAnswers = mutableMapOf<Int, MutableList<Int>>()
    /**
     * The stored copy is made with toList, so later changes to selectedAnswers never alter it, and
     * equality checks against it show whether the answers changed.
     */
    private var cachedRecommendedVideosTask: Pair<Task<RecommendedVideosVO>, Map<Int, List<Int>>>? =
        null
    /**
     * Set only while a request started by getRecommendedVideos is pending; its continuation resets
     * it to null once the task completes, whatever the outcome.
     */
    private var currentlyRunningRecommendedVideosTask: Pair<Task<RecommendedVideosVO>, Map<Int, List<Int>>>? =
        null

    var onboardingSelectedUserListVideoIds: MutableList<Int> = mutableListOf()
        @Synchronized get

    var onboardingUserListTitle = ""
    var registrationFacebookToken = ""
        get
        set

    var registrationEmail = ""
        get
        set
    var registrationPassword = ""
        get
        set

    var registrationFirstName = ""
        get
        set

    /**
     * registerWithCredentials checks the same condition and returns an error Task when it fails.
     */
    fun isBasicRegistrationInfoAvailable(): Boolean {
        return registrationEmail.isNotBlank() && registrationPassword.isNotBlank()
    }

    fun isFacebookRegistrationInfoAvailable(): Boolean {
        return registrationFacebookToken.isNotBlank()
    }

    fun getRegistrationUserLevel(): LevelVO? {
        return registrationUserLevel
    }

    fun setRegistrationUserLevel(level: LevelVO?) {
        registrationUserLevel = level
    }

    fun getQuestions(): Task<List<OnboardingQuestionVO>> {
        return useCase.getOnboardingQuestions()
    }

    fun getQuestionById(id: Int): OnboardingQuestionVO {
        return useCase.getQuestionById(id)
    }

    fun selectAnswer(
        questionId: Int,
        answerId: Int,
        alternateQuestionId: Int?,
        isSelected: Boolean,
        isMultiple: Boolean = true
    ) {
        // Dropping the cached pair means a later getRecommendedVideos(true) cannot return a result
        // that was built from the old answers.
        cachedRecommendedVideosTask = null
        // For a single-choice question, clearing first leaves only the new answer. For example,
        // [1, 2] becomes [5] after selecting 5, and deselecting with isMultiple false leaves an
        // empty list.
        if (!isMultiple) {
            selectedAnswers[questionId]?.clear()
        }
        if (isSelected) {
            selectAnswer(questionId, answerId, alternateQuestionId)
        } else {
            deselectAnswer(questionId, answerId)
        }
    }

    fun clearAnswer(questionId: Int) {
        cachedRecommendedVideosTask = null
        selectedAnswers[questionId]?.clear()
    }

    fun hasAnswer(questionId: Int): Boolean {
        // Returns false both for an unknown question and for one whose list was emptied.
        return selectedAnswers.containsKey(questionId) && !selectedAnswers[questionId].isNullOrEmpty()
    }

    fun getAnswers(questionId: Int): List<Int>? {
        // Returns a copy, so callers cannot change the stored selection.
        return selectedAnswers[questionId]?.toList()
    }

    /**
     * Builds a new list from the old one and adds the answer only if it is not already there. For
     * example, {3:[1]} with question 3, answer 2 and alternate question 4 gives 3:[1, 2] and
     * empties the list of question 4.
     */
    private fun selectAnswer(question: Int, answer: Int, alternateQuestionId: Int?) {
        val selectedAnswers = mutableListOf<Int>()
        this.selectedAnswers[question]?.let(selectedAnswers::addAll)
        if (!selectedAnswers.contains(answer)) {
            selectedAnswers.add(answer)
        }

        alternateQuestionId?.let {
            this.selectedAnswers[it]?.clear()
        }

        // The previous list object is emptied before it is replaced, so any holder of a reference
        // to it sees an empty list.
        this.selectedAnswers[question]?.clear()
        this.selectedAnswers[question] = selectedAnswers
    }

    private fun deselectAnswer(question: Int, answer: Int) {
        // Does nothing if the question has no list or the answer is not in it.
        selectedAnswers[question]?.remove(answer)
    }

    fun getUserLevel(): Task<LevelVO> {
        val userLevelTask = useCase.getUserLevel(answers = selectedAnswers)
        // The continuation stores the task's result, and a failed or cancelled task gives null,
        // which resets the level.
        userLevelTask.continueWith { task ->
            registrationUserLevel = task.result
        }
        return userLevelTask
    }

    /**
     * First uses the cached task if allowed and its answers still match. Otherwise it starts a new
     * request when none is running, or reuses the running one if its answers match. Each path ends
     * by caching the returned task with a copy of the current answers.
     */
    fun getRecommendedVideos(useCacheIfValid: Boolean = false): Task<RecommendedVideosVO> {
        var recommendedVideosTask: Task<RecommendedVideosVO>? = null

        if (useCacheIfValid && isRequestValidAndHasIdenticalParameters(cachedRecommendedVideosTask)) {
            recommendedVideosTask = cachedRecommendedVideosTask?.first
        } else if (currentlyRunningRecommendedVideosTask == null) {
            recommendedVideosTask = useCase.getRecommendedVideos(answers = selectedAnswers)
            currentlyRunningRecommendedVideosTask =
                Pair(recommendedVideosTask, selectedAnswers.mapValues { it.value.toList() })

            recommendedVideosTask.continueWith {
                currentlyRunningRecommendedVideosTask = null
            }
        } else if (isRequestValidAndHasIdenticalParameters(currentlyRunningRecommendedVideosTask)) {
            recommendedVideosTask = currentlyRunningRecommendedVideosTask?.first
        }

        // The case left here is a running request whose answers differ; the new request is
        // returned but not tracked as running.
        if (recommendedVideosTask == null) {
            recommendedVideosTask = useCase.getRecommendedVideos(answers = selectedAnswers)
        }

        cachedRecommendedVideosTask =
            Pair(recommendedVideosTask, selectedAnswers.mapValues { it.value.toList() })
        return recommendedVideosTask
    }

    private fun isRequestValidAndHasIdenticalParameters(pair: Pair<Task<RecommendedVideosVO>, Map<Int, List<Int>>>?): Boolean {
        if (pair != null && pair.first != null) {
            // Map and list equality is compared element by element, so {1:[2,3]} does not equal
            // {1:[3,2]}, and a key with an empty list does not equal a missing key.
            return pair.second == selectedAnswers
        }
        return false
    }

    fun registerWithCredentials(context: Context, isEligibleForTrialOffer: Boolean): Task<Any> {
        if (registrationEmail.isBlank() || registrationPassword.isBlank()) {
            // Missing input is reported through a failed Task rather than by throwing.
            return Task.forError(Exception("no values submitted"))
        }

        val locale =
            InternationalizationManager.getLocaleFromContext(context) ?: AppConfig.fallBackLanguageLocale
        val command = SignupWithCredentialsCommand(
            context,
            registrationEmail,
            registrationPassword,
            true,
            locale,
            MetadataHelper.getRegionInformation(context),
            isEligibleForTrialOffer
        )
        return command.execute()
    }

    fun submitUserName(context: Context): Task<JSONObject> {
        if (registrationFirstName.isBlank()) {
            return Task.forError(Exception("no values submitted"))
        }
        val command = SubmitUserNameCommand(context, registrationFirstName)
        return command.execute()
    }

    fun setPartiallyOnboardingCompleted(): Task<String> {
        return useCase.setPartiallyOnboardingCompleted()
    }

    fun setSkipOnboardingProcess(): Task<String> {
        return useCase.setSkipOnboardingProcess()
    }
    
    fun getMyYogaQuestionById(id: Int): OnboardingQuestionVO {
        // Throws ClassCastException if the service returns another type.
        return service.getQuestionById(id) as OnboardingQuestionVO
    }

    /**
     * Update existing answers.
     */
    fun updateExistingAnswers() {
        // Clearing first means only the service's selected answers remain, and if the service
        // returns null the map stays empty.
        selectedAnswers.clear()
        val questionList = service.getQuestions()
        questionList?.forEach { questionVO ->
            val filterAnswerList =
                questionVO.answers.filter { answerVO -> answerVO.selected }.map { it.answerId }
                    .toMutableList()
            selectedAnswers[questionVO.questionId] = filterAnswerList
        }
    }

    /**
     * Get my yoga question list.
     */
    fun getMyYogaQuestionsList(): List<OnboardingQuestionVO>? {
        return service.getQuestions()
    }

    /**
     * Save yoga profile of user into backend.
     *
     * @param idOfAnswerNeededToBeSubmittedEmpty answer id that need to sent to backend empty
     * @return [Task]
     */
    fun saveYogaProfile(idOfAnswerNeededToBeSubmittedEmpty: Int = -1): Task<JSONObject> {
        // The default of -1 is passed through to the service unchanged.
        return service.saveMyProfile(selectedAnswers, idOfAnswerNeededToBeSubmittedEmpty)
    }

    /** Returns all the Questions and selected answers in a Map.
     * @return Map<QuestionLablel,SelectedAnswersLabels>
     */
    fun getTrackingParamForQADropped(): MutableMap<String, Any> {
        val qaMap = mutableMapOf<String, Any>()

        // Questions with an empty list are skipped at the isNotEmpty check, and answer ids missing
        // from the question's answers are ignored.
        for (questionID in selectedAnswers.keys) {
            val question = getMyYogaQuestionById(questionID)
            val listOfAllSelectedOptbyUser = selectedAnswers[questionID]

            var listOfAllSelectedOptByUserlabel: MutableList<String> = mutableListOf()

            listOfAllSelectedOptbyUser?.forEach { answerID ->
                question.answers.firstOrNull { it.answerId == answerID }?.let { answer ->
                    listOfAllSelectedOptByUserlabel.add(answer.label)
                }
            }

            if (listOfAllSelectedOptByUserlabel.isNotEmpty())
                // Questions whose headlines map to the same tracking key overwrite each other, so
                // the last one iterated wins.
                qaMap[TrackingKey.getYogaQuestionnaireTrackingKey(question.headline)] =
                    listOfAllSelectedOptByUserlabel
        }
        return qaMap
    }

    fun getLocalLocale(context: Context?): Locale? {
        // With a context, the first lookup's locale is returned directly if present; the fallback
        // locale is used only when context is null.
        context?.let {
            InternationalizationManager.getLocaleFromContext(it)?.let { locale -> return locale }
        }
        return if (context != null) {
            InternationalizationManager.getLocaleFromContext(context)
        } else {
            AppConfig.fallBackLanguageLocale
        }
    }
}
