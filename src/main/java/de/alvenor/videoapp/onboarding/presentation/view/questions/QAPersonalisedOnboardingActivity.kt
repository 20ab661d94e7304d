/*
 * Runs the personalised onboarding flow as a sequence of slides. It starts with a registration
 * slide, then, for a German locale, name and post-name slides, then question slides fetched at run
 * time, then pre-recommendation, recommended-video and user-list-title slides. onNextPressed runs
 * each slide's side effect after an optional 600 ms delay, calling OnboardingQuestionsViewModel
 * for registration, name, questions, level and recommendations, and UserListsViewModel for list
 * creation. Bolts continuations report back by toggling the loading state and
 * isForwardNavigationAllowed and by advancing slides. The application-wide completion flag is
 * cleared in onCreate and set again only in switchToMainActivity.
 */
package de.alvenor.videoapp.onboarding.presentation.view.questions

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import org.koin.androidx.viewmodel.ext.android.getViewModel

import bolts.Task

import de.alvenor.videoapp.R
import de.alvenor.videoapp.AlveNorApp
import de.alvenor.videoapp.auth.util.SmartLockPasswordManager
import de.alvenor.videoapp.auth.vo.SessionVo
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.billing.SubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.onboarding.model.vos.LevelVO
import de.alvenor.videoapp.onboarding.model.vos.NextAction
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.QABaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.GenericAlertDialogHelper
import de.alvenor.videoapp.onboarding.presentation.view.recommendations.QAPreRecommendationFragment
import de.alvenor.videoapp.onboarding.presentation.view.recommendations.RecommendationUserListTitleFragment
import de.alvenor.videoapp.onboarding.presentation.view.recommendations.RecommendationVideosFragment
import de.alvenor.videoapp.onboarding.presentation.view.welcome.WelcomeIntroActivity
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel
import de.alvenor.videoapp.userLists.viewModel.UserListsViewModel

import java.util.Locale

import kotlin.math.max

import org.koin.java.KoinJavaComponent

class QAPersonalisedOnboardingActivity : QAActivity() {

    /**
     * Resolved through Koin on first access. SYNCHRONIZED mode makes the initialiser run only
     * once, even if first access happens from more than one thread.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED)
    {
        getViewModel<OnboardingQuestionsViewModel>()
    }

    private val userListsViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED)
    {
        getViewModel<UserListsViewModel>()
    }

    /**
     * Keeps a flag in the private preferences file "Qa_Intro". It records that a user list was
     * created during onboarding, so that code running later can read it.
     */
    companion object {
        private val TAG = QAPersonalisedOnboardingActivity::class.java.name
        private const val Qa_Intro_KEY = "Qa_Intro"
        private const val Qa_User_List_Created_KEY = "Qa_User_List_Created"
        /**
         * commit() writes synchronously. Because the default value is true, the positive dialog
         * button sets the flag simply by calling this without a value.
         */
        private fun storeUserListCreatedOnOnboard(context: Context, value : Boolean = true)
        {
            context.getSharedPreferences(Qa_Intro_KEY, Context.MODE_PRIVATE).edit().putBoolean(Qa_User_List_Created_KEY, value).commit()
        }

        /**
         * Reads the flag, which defaults to false. With resetAfterGet set, it writes false after
         * reading, so a stored true is returned once: a first call returns true and a second call
         * returns false.
         */
        fun getUserListCreatedOnOnboard(context: Context, resetAfterGet : Boolean): Boolean
        {
            val value = context.getSharedPreferences(Qa_Intro_KEY, Context.MODE_PRIVATE).getBoolean(Qa_User_List_Created_KEY, false)
            if(resetAfterGet)
            {

                storeUserListCreatedOnOnboard(context, false)
            }
            return  value
        }
    }

    private val internationalisationManager: InternationalizationManager by KoinJavaComponent.inject(InternationalizationManager::class.java)
    private val subscriptionTrialEligibilityHelper: ISubscriptionOfferEligibilityManager by KoinJavaComponent.inject(ISubscriptionOfferEligibilityManager::class.java)
    /**
     * Set only after fetched question slides have been appended. The name-slide branch of
     * onNextPressed checks it so the questions are not fetched and appended a second time when the
     * user returns to that slide.
     */
    private var areDynamicSlidesAdded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isStartOnboarding = true
        // Orientation is locked to portrait only when the portrait_only resource is true for the
        // current configuration.
        if (resources.getBoolean(R.bool.portrait_only))
        {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        (applicationContext as AlveNorApp).setWholeOnboardingProcessCompleted(false)
    }

    /**
     * Looks up the stored answers by the question ID of the fragment's question; the result may be
     * null.
     */
    override fun getAnswerIds(currentFragment: QABaseFragment): List<Int>?
    {
        return viewModel.getAnswers(currentFragment.question.questionId)
    }

    /**
     * Only main questions get a slide. A main question whose nextAction equals
     * NextAction.LEVEL.value is followed directly by a level-result slide. For example, the list
     * [A main, B not main, C main with LEVEL] produces slides A, C, level, then the three fixed
     * recommendation slides.
     */
    private fun addDynamicSlides(response: List<OnboardingQuestionVO>)
    {
        // processing whole list and add slides on fragment base
        for (question in response)
        {

            if (question.isMainQuestion)
            {
                addSlide(getSlideBasedOnQuestionType(question))

                if(question.nextAction != null && question.nextAction == NextAction.LEVEL.value)
                {
                    addSlide(
                        QALevelResultFragment.createInstance(
                            getString(R.string.onboarding_qa_level_title),
                            getString(R.string.onboarding_qa_level_description)
                        )
                    )
                }

            }
        }

        // These three slides are always appended last, and in this order, even when the response
        // is empty.
        addSlide(
            QAPreRecommendationFragment.createInstance(
                getString(R.string.onboarding_pre_recommendation_default_title),
                getString(R.string.onboarding_pre_recommendation_default_description)
            ),
            RecommendationVideosFragment.createInstance(
                getString(R.string.onboarding_recommendations_title),
                null
            ),
            RecommendationUserListTitleFragment.createInstance(
                getString(R.string.onboarding_recommendations_user_list_title),
                null
            )
        )
    }

    override fun onPostCreate(savedInstanceState: Bundle?)
    {
        super.onPostCreate(savedInstanceState)

        // Runs only on a fresh start. After recreation from saved state, the QA-started flag and
        // the loading indicator are not set again.
        if (savedInstanceState == null)
        {
            // starts qa flow
            (application as AlveNorApp).setQAActivityStarted(true)
            this.setIsLoading(true)
        }
    }

    /**
     * This getter and the next two read the view model on every access, so they always reflect the
     * latest registration input.
     */
    override val registrationFirstName: String
        get() = viewModel.registrationFirstName

    override val registrationUserLevel: LevelVO?
        get() = viewModel.getRegistrationUserLevel()

    override val isBasicRegistrationInfoAvailable: Boolean
        get() = viewModel.isBasicRegistrationInfoAvailable()

    override fun loadInitialSlides()
    {
        // Locale equality is strict: a locale with a country part, such as de_DE, is not equal to
        // Locale.GERMAN, which has only the language.
        val isGermanLocale = (viewModel.getLocalLocale(this) == Locale.GERMAN)
        //add registration slide
        val trialDays: Int = max((subscriptionTrialEligibilityHelper as SubscriptionOfferEligibilityManager).offerDurationInDays, 7)
        // trialDays is the larger of the offer duration and 7, so 3 shows as 7 and 14 stays 14.
        // The cast requires the injected manager to be a SubscriptionOfferEligibilityManager; any
        // other implementation throws.
        addSlide(
            QARegistrationFragment.createInstance(
                getString(R.string.register_now),
                getString(R.string.trial_period_information, trialDays)
            )
        )
        // The name and post-name slides exist only for the German locale. Other locales go from
        // registration straight to the fetched slides or to the main screen.
        if (isGermanLocale)
        {
            addSlide(
                //Name fragment
                QANameFragment.createInstance(
                    getString(R.string.onboarding_qa_name_title),
                    getString(R.string.onboarding_qa_name_description)
                )
            )
            addSlide(
                //after register slide
                QAPostNameFragment.createInstance(
                    getString(R.string.onboarding_qa_postname_default_title),
                    ViewUtils.getSpanned(getString(R.string.onboarding_qa_postname_description))
                )
            )
        }
    }


    /**
     * Both buttons finish through onDonePressed. Only the positive button also stores the
     * created-list flag. Because forward navigation was allowed before this dialog is shown,
     * onDonePressed then switches to the main screen.
     */
    private fun showSuccessfullyCreatedUserListOnOnboardDialog(currentFragment: IntroBaseFragment)
    {
        GenericAlertDialogHelper.showSuccessfullyCreatedUserListOnOnBoardingDialog(this, object : GenericAlertDialogHelper.GenericDialogListener
        {
            override fun onPositiveClicked()
            {
                storeUserListCreatedOnOnboard(this@QAPersonalisedOnboardingActivity)
                onDonePressed(currentFragment)
            }

            override fun onCloseClicked()
            {
                onDonePressed(currentFragment)
            }
        }, false)
    }

    /**
     * Locates the recommended-videos slide and returns early if none has been added. Otherwise it
     * blocks forward navigation on the current slide and shows loading until the fetch completes.
     */
    private fun switchToRecommendationsSlide(tryToUseCache: Boolean = false)
    {
        val currentSlide = currentSlide
        val recommendationsSlide = getSlideBasedOnClassType(RecommendationVideosFragment::class)
        if(recommendationsSlide !is RecommendationVideosFragment)
        {
            return
        }

        if(currentSlide != null)
        {
            currentSlide.isForwardNavigationAllowed = false
        }
        setLoadingVisibility(currentSlide, true)

        viewModel.getRecommendedVideos(tryToUseCache).continueWith { task ->

            setLoadingVisibility(currentSlide, false)?.post{
                // Once the activity is finishing, its slides and dialogs are left untouched.
                if(isFinishing)
                {
                    return@post
                }

                if(task.result == null)
                {
                    showErrorDialog(task.error)
                    return@post
                }

                val recommendedVideos = task.result.recommendedVideos
                if (recommendedVideos != null)
                {
                    // A faulted task or an empty list shows an error, and the current slide stays
                    // blocked from moving forward.
                    if (task.isFaulted || recommendedVideos.isEmpty())
                    {
                        showErrorDialog(task.error)
                    }
                    else
                    {
                        recommendationsSlide.resultVideoIds = recommendedVideos
                        // The IDs are copied into an ArrayList because putIntegerArrayList
                        // requires one. They are stored only when the fragment already has
                        // arguments.
                        recommendationsSlide.arguments?.putIntegerArrayList("VideosList", recommendedVideos.toCollection(ArrayList()))

                        // The plural form is chosen by count, and String.format then inserts the
                        // same count. For example, 5 videos selects the plural form and fills in
                        // 5.
                        var videoSliderTitle = recommendationsSlide.resources.getQuantityString(R.plurals.onboarding_recommendations_description, recommendedVideos.size)
                        videoSliderTitle = String.format(videoSliderTitle, recommendedVideos.size)
                        recommendationsSlide.description = ViewUtils.getSpanned(videoSliderTitle)

                        if(currentSlide != null)
                        {
                            currentSlide.isForwardNavigationAllowed = true
                        }
                        // It advances automatically only when the recommendations slide comes
                        // directly next, which is the case when the user is waiting on the slide
                        // before it.
                        val nextSlide = getNextSlideIfAny()
                        if(nextSlide is RecommendationVideosFragment)
                        {
                            goToNextSlide()
                        }
                    }
                }
            }
        }
    }

    /**
     * CLEAR_TOP brings an existing welcome activity to the front rather than stacking a new one.
     * This activity is finished before the start so it leaves the back stack.
     */
    override fun switchToWelcomeScreen()
    {
        val intent = Intent(this, WelcomeIntroActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.enter_from_left, R.anim.hold_in_place)
    }

    /**
     * continueWith runs whether the view-model task succeeds or fails, so the user always reaches
     * the main screen.
     */
    override fun skipOnboarding()
    {
        val instance = this
        setIsLoading(true)
        viewModel.setSkipOnboardingProcess().continueWith {
            instance.switchToMainActivity()
        }
    }

    /**
     * As with skipOnboarding, the main screen opens even if storing the partial completion fails.
     */
    override fun setPartiallyCompleted()
    {
        val instance = this
        setIsLoading(true)
        viewModel.setPartiallyOnboardingCompleted().continueWith {
            instance.switchToMainActivity()
        }
    }

    override fun getAlternateQuestion(questionId: Int):OnboardingQuestionVO
    {
        return viewModel.getQuestionById(questionId)
    }

    /**
     * Clearing first leaves only the new answer recorded for the question.
     */
    override fun replaceAnswer(questionId: Int, answerId: Int, alterateQuestionId: Int?)
    {
        viewModel.clearAnswer(questionId)
        viewModel.selectAnswer(questionId, answerId, alterateQuestionId, true)
    }

    /**
     * On failure it shows an error and leaves the slides and navigation unchanged, so the user can
     * press next again to retry. On success it appends the fetched slides, sets the guard flag,
     * hides the indicator, allows forward navigation and advances.
     */
    private fun fetchQuestionsAndGoToNextSlide(currentFragment: IntroBaseFragment)
    {
        val instance = this
        // fetch Questions
        instance.viewModel.getQuestions().continueWith{
            instance.setIsLoading(false)
            if (it.isFaulted || it.result == null)
            {
                instance.showErrorDialog(it.error)
                return@continueWith
            }

            instance.addDynamicSlides(it.result)
            instance.areDynamicSlidesAdded = true
            instance.isIndicatorEnabled = false
            currentFragment.isForwardNavigationAllowed = true

            instance.refreshIndicatorController()
            instance.goToNextSlide(false)
            instance.subtractProgressValueWith(3)
        }
    }

    /**
     * The completion flag is set before finishing, so the main screen reads onboarding as
     * complete. Starting the main screen clears the task stack.
     */
    private fun switchToMainActivity()
    {
        (applicationContext as AlveNorApp).setWholeOnboardingProcessCompleted(true)
        finish()
        Constants.Viewstate.Main.startActivityAndClearStack(this)
        overridePendingTransition(R.anim.enter_from_right, R.anim.hold_in_place)
    }

    /**
     * When forward navigation is blocked, Done goes through onNextPressed with no next fragment,
     * so the slide's submit logic still runs. On the user-list slide this creates the list and
     * shows the dialog, whose buttons call this method again with navigation allowed.
     */
    override fun onDonePressed(currentFragment: IntroBaseFragment) {
        super.onDonePressed(currentFragment)

        if (currentFragment.isForwardNavigationAllowed)
        {
            switchToMainActivity()
            overridePendingTransition(R.anim.enter_from_right, R.anim.hold_in_place)
        }
        else
        {
            onNextPressed(currentFragment = currentFragment, nextFragment = null)
        }
    }


    override fun onNextPressed(currentFragment: IntroBaseFragment, nextFragment: IntroBaseFragment?) {

        val nextButton = this.nextButton
        // Tracking runs only when both a next button and a target fragment exist, which excludes
        // the Done path.
        if (nextButton != null && nextFragment != null)
        {
            processTrackingParams(nextButton.text.toString(), currentFragment, nextFragment)
        }

        super.onNextPressed(currentFragment, nextFragment)
        val flOverlay = findViewById<FrameLayout>(R.id.fl_overlay_container_full_screen)
        val flOverlayHolder = findViewById<FrameLayout>(R.id.fl_overlay_container)

        // An overlay is hidden if either the full-screen overlay container or the normal one is
        // visible.
        if ((flOverlay != null || flOverlayHolder != null) && (flOverlay?.getVisibility() == View.VISIBLE || flOverlayHolder?.getVisibility() == View.VISIBLE))
        {
            hideOverlay()
        }

        val instance = this
        // Both the credential and the Facebook registration slides take the registration branch
        // below.
        val isCurrentFragmentRegistration = currentFragment is QARegistrationFragment || currentFragment is QARegisterWithFacebookFragment

        // Holds the side effect of the slide being left. It runs either after the toolbar-shadow
        // delay or immediately, as decided below.
        val currentSlideChangesTask = Runnable {


            if (isCurrentFragmentRegistration)
            {
                instance.setIsLoading(true)

                // Trial eligibility is read before registering and also decides whether
                // credentials go to Smart Lock.
                val isTrialAvailable = (instance.subscriptionTrialEligibilityHelper as SubscriptionOfferEligibilityManager).isEligibleForTrialOffer

                // if registration slide
                // call submit
                if (!instance.viewModel.isFacebookRegistrationInfoAvailable() && instance.viewModel.isBasicRegistrationInfoAvailable())
                {
                    val context = instance.applicationContext
                    // Only credential registration calls the server here. Facebook registration,
                    // or missing basic info, just unblocks the slide and advances.
                    instance.viewModel.registerWithCredentials(context, isTrialAvailable).continueWith { registerTask ->

                        instance.setIsLoading(false)
                        if (!registerTask.isFaulted)
                        {
                            if(!isTrialAvailable)
                            {
                                // store credentials in Smart Lock when not eligible for a trial
                                SmartLockPasswordManager.saveCredential(context, viewModel.registrationEmail, viewModel.registrationPassword).continueWith {
                                    // The next step runs after the Smart Lock save completes,
                                    // whatever its outcome.
                                    instance.handleFirstStepAfterRegistration(registerTask, currentFragment)
                                }
                            }
                            else
                            {
                                instance.handleFirstStepAfterRegistration(registerTask, currentFragment)
                            }
                        }
                        else
                        {
                            instance.showErrorDialog(registerTask.error)
                        }
                    }
                }
                else
                {
                    instance.setIsLoading(false)
                    currentFragment.isForwardNavigationAllowed = true
                    instance.goToNextSlide()
                }
            }
            else if (currentFragment is QANameFragment && currentFragment.doSubmit())

            {
                // This branch is reached only when the name slide's doSubmit returns true. An
                // empty name skips the submit call and goes straight to fetching questions or
                // advancing.
                if (instance.registrationFirstName.isNotEmpty())
                {
                    instance.setIsLoading(true)
                    val context = instance.applicationContext
                    instance.viewModel.submitUserName(context).continueWith {
                        if (!it.isFaulted)
                        {
                            if (!instance.areDynamicSlidesAdded)
                            {
                                // go forward immediatly
                                instance.fetchQuestionsAndGoToNextSlide(currentFragment)
                            }
                            else
                            {
                                instance.setIsLoading(false)
                                currentFragment.isForwardNavigationAllowed = true
                                instance.goToNextSlide(false)
                            }
                        }
                        else
                        {
                            instance.showErrorDialog(it.error)
                            instance.setIsLoading(false)
                        }
                    }
                }
                else if (!instance.areDynamicSlidesAdded)
                {
                    instance.setIsLoading(true)
                    instance.fetchQuestionsAndGoToNextSlide(currentFragment)
                }
                else
                {
                    val nextButton = instance.nextButton
                    // With a null next button, the delayed advance is never scheduled.
                    nextButton?.postDelayed({
                        instance.goToNextSlide(false)
                    }, 300)
                }
            }
            else if (currentFragment is QAPostNameFragment)
            {
                // For a non-German locale the post-name slide ends onboarding by marking it
                // skipped.
                if (instance.viewModel.getLocalLocale(instance) != Locale.GERMAN)
                {
                    instance.setIsLoading(false)
                    instance.skipOnboarding()
                }
            }
            else if (currentFragment is RecommendationUserListTitleFragment)
            {
                // Forward navigation stays blocked until the list is created. If doSubmit returns
                // false, nothing is sent and the slide stays blocked.
                currentFragment.isForwardNavigationAllowed = false
                if(currentFragment.doSubmit())
                {
                    instance.setIsLoading(true)
                    val userListTitle = instance.viewModel.onboardingUserListTitle
                    val onboardingSelectedUserListVideos = instance.viewModel.onboardingSelectedUserListVideoIds
                    // Creates the list with the title and the videos collected by the onboarding
                    // view model, tagged with the ONBOARDING place.
                    instance.userListsViewModel.createUserList(userListTitle, UserListsViewModel.ListCreatedPlace.ONBOARDING, onboardingSelectedUserListVideos).continueWith {
                        instance.setIsLoading(false)
                        if (!it.isFaulted)
                        {
                            currentFragment.isForwardNavigationAllowed = true
                            instance.showSuccessfullyCreatedUserListOnOnboardDialog(currentFragment)
                        }
                        else
                        {
                            instance.showErrorDialog(it.error)
                        }
                    }
                }
            }
        }

        // handleToolbarShadow returns a view or null. With a view, the slide work waits 600 ms on
        // it; with null, the elvis branch runs the work at once.
        handleToolbarShadow(currentSlide, true)?.postDelayed({
            currentSlideChangesTask.run()
        }, 600) ?: run {
            currentSlideChangesTask.run()
        }


        // On the Done path there is no target slide to prepare, so the remaining steps are
        // skipped.
        if(nextFragment == null)
        {
            return
        }

        // The level is fetched as the level slide is entered. On failure the error is shown and
        // the activity goes back a slide.
        if (nextFragment is QALevelResultFragment)
        {
            this.setIsLoading(true)
            viewModel.getUserLevel().continueWith {
                this.setIsLoading(false)
                if (!it.isFaulted)
                {

                    nextFragment.setLevelVO(it.result)
                    nextFragment.isForwardNavigationAllowed = true
                }
                else
                {
                    this.showErrorDialog(it.error)
                    this.onBackPressed()
                }
            }
        }
        else if(nextFragment is QAPreRecommendationFragment)
        {
            // Starts fetching recommendations early and ignores the result. Entering the videos
            // slide calls switchToRecommendationsSlide with true, the same value passed here, as
            // tryToUseCache.
            viewModel.getRecommendedVideos(true)
        }
        else if(nextFragment is RecommendationVideosFragment)
        {
            switchToRecommendationsSlide(true)
        }


    }

    /**
     * Continues onboarding only for a newly registered user whose onboarding state is not
     * FullyCompleted. A German target locale moves on to the name slide; every other case,
     * including a result that is not a SessionVo, opens the main screen.
     */
    private fun handleFirstStepAfterRegistration(registerTask: Task<Any>, currentFragment: IntroBaseFragment)
    {
        // from register info
        val sessionVo = registerTask.result as? SessionVo

        if (sessionVo != null && sessionVo.newRegisteredUser && sessionVo.onboardingState != Constants.OnboardingState.FullyCompleted.value)
        {
            // pass next slide
            val isGermanLocale = (internationalisationManager.getTargetPresentationLocale(applicationContext, null) == Locale.GERMAN)
            currentFragment.isForwardNavigationAllowed = true
            if (isGermanLocale)
            {
                goToNextSlide()
            }
            else
            {
                switchToMainActivity()
            }
        }
        else
        {

            switchToMainActivity()
        }
    }
}
