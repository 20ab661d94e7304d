/*
 * Runs the inherited question wizard to edit a yoga profile, showing either one question named by
 * an intent extra or every main question from the view model. Answers live in
 * OnboardingQuestionsViewModel: wizard callbacks clear and select answers there, and
 * onIntroFinished hands them to saveProfile, which closes the screen on success. Button callbacks
 * and the save result set hasAnswersSubmitted and isNextPressedOnce. onDestroy reads these flags
 * to decide between tracking a dropped questionnaire and posting a DataUpdateSuccessEvent.
 */
package de.alvenor.videoapp.myprofile.presentation.view

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import de.alvenor.videoapp.R
import de.alvenor.videoapp.AlveNorApp
import de.alvenor.videoapp.global.events.DataUpdateSuccessEvent
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.onboarding.model.vos.LevelVO
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.QABaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.questions.QAActivity
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.java.KoinJavaComponent

class QAYogaProfileActivity : QAActivity() {
    /**
     * Becomes true after a successful save, or on skip or secondary press while the first question
     * is the health question; onDestroy uses it to tell a finished multi-question wizard from an
     * abandoned one.
     */
    var hasAnswersSubmitted: Boolean = false
    /**
     * Becomes true on next, done, or skip or secondary press on the health question, and gates the
     * DataUpdateSuccessEvent in onDestroy.
     */
    var isNextPressedOnce: Boolean = false

    private val viewModel: OnboardingQuestionsViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getViewModel() }
    private val trackingHelper: TrackingHelper by KoinJavaComponent.inject(TrackingHelper::class.java)

    /**
     * Filled in loadInitialSlides; its size tells a single-question edit (1) apart from the full
     * questionnaire (more than 1) in the methods below.
     */
    private val questionsList: MutableList<OnboardingQuestionVO> = mutableListOf()
    /**
     * -1 means no answer should be sent empty; the style question's extra button stores that
     * question's id, saveProfile receives it, and onIntroFinished resets it.
     */
    var idOfAnswerNeededToBeSubmittedEmpty: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isStartOnboarding = false
        val isPortrait = resources.getBoolean(R.bool.portrait_only)
        if (isPortrait) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        viewModel.updateExistingAnswers()
        (applicationContext as AlveNorApp).setWholeOnboardingProcessCompleted(false)
    }

    override fun loadInitialSlides() {
        // getInt returns Int.MIN_VALUE when the key is missing and the whole expression is null
        // when there are no extras, so both cases fall through to the full list.
        val questionId = intent.extras?.getInt(ARG_QUESTION_ID, Int.MIN_VALUE)
        if (questionId != null && questionId != Int.MIN_VALUE) {
            val question = viewModel.getMyYogaQuestionById(questionId)
            questionsList.add(question)
        } else {
            viewModel.getMyYogaQuestionsList()?.let { questionsList.addAll(it) }
        }
        // finish only schedules closing, so execution continues, but with an empty list the loop
        // below adds no slides.
        if (questionsList.isEmpty()) {
            finish()
        }
        // A lone question is always shown even if it is not a main question; with several
        // questions only main ones become slides.
        questionsList.forEach { question ->
            if (questionsList.size == 1 || question.isMainQuestion) {
                val fragment = getSlideBasedOnQuestionType(question)
                addSlide(fragment)
                if (questionsList.size == 1) {
                    // Adjust the extra button once the layout has been attached
                    (extraButton?.parent as? View)?.post {
                        if (!isFinishing) {
                            when (question.questionId) {
                                ID_YOGA_PRAXIS_QUESTION -> {
                                    extraButton?.visibility = View.GONE
                                }
                                ID_YOGA_STYLE_QUESTION -> {
                                    extraButton?.setOnClickListener {
                                        // For example, on the style question (8) the button stores
                                        // 8, clears its answer and fires next, so the save submits
                                        // that question with no answer.
                                        idOfAnswerNeededToBeSubmittedEmpty = question.questionId
                                        viewModel.clearAnswer(question.questionId)
                                        nextButton?.performClick()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Opening is tracked only for the full questionnaire, matching the drop tracking in
        // onDestroy.
        if (questionsList.size > 1) {
            trackQAWizardOpen()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // A drop is reported only for the multi-question wizard without a successful save;
        // otherwise the update event goes out if a forward action happened.
        if (!hasAnswersSubmitted && questionsList.size > 1) {
            trackQAWizardDropped()
        } else if (isNextPressedOnce) {
            val questionId = intent.extras?.getInt(ARG_QUESTION_ID, Int.MIN_VALUE)
            // isEdit is true whenever the intent has any extras, because getInt then yields a
            // non-null value.
            val isEdit = questionId != null
            EventBus.getDefault().post(DataUpdateSuccessEvent(isEdit))
        }
    }

    private fun trackQAWizardOpen() {
        trackingHelper.trackMixpanelEvent("Yoga-Profile questionnaire started", null)
    }

    private fun trackQAWizardDropped() {
        val parameterMap = viewModel.getTrackingParamForQADropped()
        trackingHelper.trackMixpanelEvent("Yoga-Profile questionnaire dropped", parameterMap)
    }

    companion object {
        private val TAG = QAYogaProfileActivity::class.java.name
        const val ARG_QUESTION_ID = "QuestionId"

        const val ID_YOGA_PRAXIS_QUESTION = 3
        const val ID_HEALTH_QUESTION = 4
        const val ID_YOGA_STYLE_QUESTION = 8
    }

    override fun getAlternateQuestion(questionId: Int): OnboardingQuestionVO {
        return viewModel.getMyYogaQuestionById(questionId)
    }

    override fun replaceAnswer(questionId: Int, answerId: Int, alternateQuestionId: Int?) {
        // Clearing first leaves the new answer as the only one recorded for that question.
        viewModel.clearAnswer(questionId)
        viewModel.selectAnswer(questionId, answerId, alternateQuestionId, true)
    }

    override fun onDonePressed(currentFragment: IntroBaseFragment) {
        isNextPressedOnce = true
        super.onDonePressed(currentFragment)
    }

    override fun onNextPressed(currentFragment: IntroBaseFragment, nextFragment: IntroBaseFragment?) {
        isNextPressedOnce = true
        // For a single question, only the flag is set here and the inherited next handling is not
        // called.
        if (questionsList.size > 1) {
            if (nextButton != null && nextFragment != null) {
                processTrackingParams(nextButton!!.text.toString(), currentFragment, nextFragment)
            }
            super.onNextPressed(currentFragment, nextFragment)

            // Either overlay container may be absent from the layout, so each is null-checked
            // before its visibility is read.
            val fullScreenOverlay = findViewById<FrameLayout>(R.id.fl_overlay_container_full_screen)
            val fullScreenOverlayVisible = fullScreenOverlay != null && fullScreenOverlay.visibility == View.VISIBLE

            val overlay = findViewById<FrameLayout>(R.id.fl_overlay_container)
            val overlayVisible = overlay != null && overlay.visibility == View.VISIBLE

            if (fullScreenOverlayVisible || overlayVisible) {
                hideOverlay()
            }
        }

    }

    override fun getAnswerIds(currentFragment: QABaseFragment): List<Int>? {
        return viewModel.getAnswers(currentFragment.question.questionId)
    }

    override fun onIntroFinished() {
        super.onIntroFinished()
        // The pending id is passed on and then reset, so a later save does not send that answer
        // empty again.
        saveProfile(idOfAnswerNeededToBeSubmittedEmpty)
        idOfAnswerNeededToBeSubmittedEmpty = -1
    }

    /**
     * Profile editing has no registration step, so an empty name is supplied.
     */
    override val registrationFirstName: String
        get() = ""

    private fun saveProfile(idOfAnswerNeededToBeSubmittedEmpty: Int) {
        setIsLoading(true)

        // On success hasAnswersSubmitted is set before finish, so onDestroy does not report a
        // drop; on failure an error dialog is shown and the activity stays open.
        viewModel.saveYogaProfile(idOfAnswerNeededToBeSubmittedEmpty).continueWith { task ->
            if (!task.isFaulted) {
                hasAnswersSubmitted = true
                setIsLoading(false)
                finish()
            } else {
                showErrorDialog(task.error)
                setIsLoading(false)
            }
        }
    }

    override fun setPartiallyCompleted() {
        Log.d(TAG, "setPartiallyCompleted()")
    }

    override fun skipOnboarding() {
        Log.d(TAG, "skipOnboarding()")
    }

    override fun onSkipPressed() {
        Log.d(TAG, "onSkipPressed()")
        // The first list entry serves as the current question; only the health question (4) counts
        // a skip as a submitted answer.
        val currentQuestion = questionsList.firstOrNull()
        if (currentQuestion != null && currentQuestion.questionId == ID_HEALTH_QUESTION) {
            isNextPressedOnce = true
            hasAnswersSubmitted = true
        }
    }

    override fun onSecondaryButtonPressed() {
        Log.d(TAG, "onSecondaryButtonPressed()")
        // Same rule as onSkipPressed: only the health question marks the profile as submitted.
        val currentQuestion = questionsList.firstOrNull()
        if (currentQuestion != null && currentQuestion.questionId == ID_HEALTH_QUESTION) {
            isNextPressedOnce = true
            hasAnswersSubmitted = true
        }
    }

    override fun switchToWelcomeScreen() {}

    override val registrationUserLevel: LevelVO?
        get() = null

    override val isBasicRegistrationInfoAvailable: Boolean get() = true

}
