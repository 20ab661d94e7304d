/*
 * Drives a paged onboarding questionnaire on top of IntroBaseActivity. Each time a slide becomes
 * current, setupSlide sets the text, visibility and navigation permissions of the next, extra,
 * skip and back buttons from the slide's type and question data. Button taps store an answer, open
 * an alternative question in an overlay container, skip a question or leave the flow, and report
 * each step through TrackingHelper using screen names built by getSlideName. A blocking view is
 * shown on every tap to swallow further input, and is hidden after a slide change, an error, a
 * refused navigation or a one-second timeout. Subclasses supply the questions, answer storage,
 * registration data and exit paths through the abstract members.
 */
package de.alvenor.videoapp.onboarding.presentation.view.questions

import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import de.alvenor.videoapp.R
import de.alvenor.videoapp.AlveNorApp
import de.alvenor.videoapp.auth.model.LottieAnimationModel
import de.alvenor.videoapp.global.extensions.getReadableMessage
import de.alvenor.videoapp.global.extensions.setVisibleByInvisible
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.global.interfaces.IAlertActivity
import de.alvenor.videoapp.global.interfaces.ILoadingActivity
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.global.views.AlertBarView
import de.alvenor.videoapp.global.views.LoadingDisplayView
import de.alvenor.videoapp.onboarding.model.vos.LevelVO
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import de.alvenor.videoapp.onboarding.model.vos.QuestionLayout
import de.alvenor.videoapp.onboarding.model.vos.QuestionTypeSelection
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseActivity
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.QABaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.GenericAlertDialogHelper
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.SlideTransformerType
import de.alvenor.videoapp.onboarding.presentation.view.recommendations.QAPreRecommendationFragment
import de.alvenor.videoapp.onboarding.presentation.view.recommendations.RecommendationUserListTitleFragment
import de.alvenor.videoapp.onboarding.presentation.view.recommendations.RecommendationVideosFragment
import org.koin.java.KoinJavaComponent

/**
 * Implements ILoadingActivity and IAlertActivity through setIsLoading and setError. Concrete
 * subclasses decide which slides exist, where answers are stored and what skipping or leaving
 * does.
 */
abstract class QAActivity : IntroBaseActivity(), ILoadingActivity, IAlertActivity {
    override val layoutId = R.layout.activity_base_qa_intro
    /**
     * Question id of the last QABaseFragment passed to showOverlay, or -1 when that overlay was
     * not a question fragment or none was shown yet. It is only written in showOverlay, so it
     * keeps the old id after the overlay is hidden.
     */
    internal var lastSlideQuestionIdShownInOverlay = -1

    companion object {
        private val TAG = QAActivity::class.java.name
    }

    /**
     * Selects the tracking vocabulary. When true, screen names get the "Onboarding" prefix and the
     * fallback next screen is "Welcome Screen". When false, "Yoga-Profile" is used for both.
     */
    protected var isStartOnboarding = true
    private val trackingHelper: TrackingHelper by KoinJavaComponent.inject(TrackingHelper::class.java)
    /**
     * Holds the pending auto-hide of the blocking view. Every call to setBlockingViewVisibility
     * cancels it, and it is replaced whenever the view is shown.
     */
    private var blockingViewVisibilityHandler: Handler? = null

    /**
     * These getters call findViewById on every access instead of caching the views, so they yield
     * null when the layout lacks the id; callers therefore use safe calls throughout.
     */
    protected val nextButton: Button? get() = findViewById(R.id.btn_next)
    protected val extraButton: Button? get() = findViewById(R.id.btn_extra)
    protected val skipButton: TextView? get() = findViewById(R.id.tv_skip)
    protected val backButton: ImageView? get() = findViewById(R.id.iv_back)
    protected val blockingView: View? get() = findViewById(R.id.view_blocking)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait is locked only when the resource flag is set, so other configurations keep free
        // rotation.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // This setup only runs on a fresh start. A recreated activity skips slide loading and the
        // wave setup here, while the button listeners are wired on every start.
        if (savedInstanceState == null) {
            setupWaveAni()
            ViewUtils.setStatusBarColor(this@QAActivity, R.color.status_bar_color_onboarding)
            setProgressIndicator()
            loadInitialSlides()
            setTransformer(SlideTransformerType.Parallax())
            isIndicatorEnabled = false
            allowNavigationPerSwipe = false
        }
        // Listeners are attached on every create, including after recreation, because the views
        // are new instances. This call also hides the next and extra buttons until setupSlide
        // shows them.
        initNavigationButtons()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If an overlay fragment is showing, it receives the result before the base class handles
        // it.
        getSlideOverlayIfAny()?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Applies the button layout for targetSlide, and does nothing if the fragment is not attached
     * yet. The per-type branch runs first; the QABaseFragment block after it can then override the
     * extra and skip buttons from the question data. It is called from onSlideChanged, from
     * onBackPressed for the slide being returned to, and after an overlay is shown or hidden.
     */
    @Suppress("UNCHECKED_CAST")
    private fun setupSlide(targetSlide: IntroBaseFragment) {
        if (targetSlide.isAdded) {
            when (targetSlide) {
                is QARegistrationFragment -> {
                    nextButton?.text = getString(R.string.weiter)
                    isIndicatorEnabled = false
                    nextButton?.visibility = View.GONE
                    backButton?.visibility = View.VISIBLE
                    extraButton?.visibility = View.GONE
                    skipButton?.visibility = View.GONE
                    // On the registration slide, forward navigation opens only once the subclass
                    // reports that basic registration info is available.
                    targetSlide.isForwardNavigationAllowed = isBasicRegistrationInfoAvailable
                }
                is QANameFragment -> {
                    nextButton?.text = getString(R.string.weiter)
                    isIndicatorEnabled = false
                    // The name slide hides back through setVisibleByInvisible and locks both
                    // navigation directions.
                    backButton?.setVisibleByInvisible(false)
                    nextButton?.visibility = View.VISIBLE
                    extraButton?.visibility = View.GONE
                    skipButton?.visibility = View.GONE
                    targetSlide.isForwardNavigationAllowed = false
                    targetSlide.isBackwardNavigationAllowed = false
                }
                is QAPostNameFragment -> {
                    nextButton?.text = getString(R.string.get_started_now)
                    skipButton?.visibility = View.VISIBLE
                    isIndicatorEnabled = false
                    backButton?.visibility = View.VISIBLE
                    extraButton?.visibility = View.GONE
                    nextButton?.visibility = View.VISIBLE
                    targetSlide.isForwardNavigationAllowed = true
                    // The personalised title is set only when a first name is present; otherwise
                    // the fragment keeps its own title.
                    if (!registrationFirstName.isNullOrBlank()) {
                        val title = String.format(getString(R.string.onboarding_qa_postname_title), registrationFirstName)
                        targetSlide.title = title
                    }
                }
                is QALevelResultFragment -> {
                    nextButton?.text = getString(R.string.get_started_now)
                    extraButton?.text = getString(R.string.preferred_later)
                    isIndicatorEnabled = false
                    extraButton?.visibility = View.VISIBLE
                    backButton?.visibility = View.VISIBLE
                    nextButton?.visibility = View.VISIBLE
                    skipButton?.visibility = View.GONE
                    targetSlide.isForwardNavigationAllowed = true
                }
                is QAHealthFragment -> {
                    nextButton?.text = getString(R.string.weiter)
                    isIndicatorEnabled = true
                    backButton?.visibility = View.VISIBLE
                    nextButton?.visibility = View.VISIBLE
                    skipButton?.visibility = View.GONE
                    extraButton?.visibility = View.VISIBLE
                    targetSlide.isForwardNavigationAllowed = true
                    // The health slide always shows the extra button. Its label comes from
                    // noneAnswerText when that is set, and the QABaseFragment block below may
                    // replace it again.
                    if (targetSlide.question.noneAnswerText != null) {
                        extraButton?.text = targetSlide.question.noneAnswerText
                    }
                }
                is QAPreRecommendationFragment -> {
                    nextButton?.text = getString(R.string.weiter)
                    isIndicatorEnabled = true
                    backButton?.visibility = View.VISIBLE
                    nextButton?.visibility = View.VISIBLE
                    extraButton?.visibility = View.GONE
                    skipButton?.visibility = View.GONE
                    targetSlide.isForwardNavigationAllowed = true
                    if (!registrationFirstName.isNullOrBlank()) {
                        val title = String.format(getString(R.string.onboarding_title_user_almost_done), registrationFirstName)
                        targetSlide.title = title
                    }
                    // The level description is filled only when the subclass knows a level. The
                    // formatted string is turned into a Spanned by ViewUtils.
                    registrationUserLevel?.let {
                        val description = String.format(getString(R.string.onboarding_pre_recommendation_description), it.levelName)
                        targetSlide.description = ViewUtils.getSpanned(description)
                    }
                }
                is RecommendationVideosFragment -> {
                    nextButton?.text = getString(R.string.onboarding_qa_button_store_list)
                    isIndicatorEnabled = true
                    backButton?.visibility = View.VISIBLE
                    nextButton?.visibility = View.VISIBLE
                    extraButton?.visibility = View.GONE
                    skipButton?.visibility = View.GONE
                    targetSlide.isForwardNavigationAllowed = true
                }
                is RecommendationUserListTitleFragment -> {
                    nextButton?.text = getString(R.string.onboarding_qa_button_create_list)
                    isIndicatorEnabled = true
                    backButton?.visibility = View.VISIBLE
                    nextButton?.visibility = View.VISIBLE
                    extraButton?.visibility = View.GONE
                    skipButton?.visibility = View.GONE
                    // The list-title slide starts with forward navigation locked.
                    targetSlide.isForwardNavigationAllowed = false
                }
                else -> {
                    nextButton?.text = getString(R.string.weiter)
                    isIndicatorEnabled = true
                    backButton?.visibility = View.VISIBLE
                    nextButton?.visibility = View.VISIBLE
                    extraButton?.visibility = View.GONE
                    skipButton?.visibility = View.GONE
                    targetSlide.isForwardNavigationAllowed = true

                }
            }


            // Alternative question text takes precedence over the none-answer text for the extra
            // button. Neither branch hides the button, so when both are blank its visibility stays
            // as the type branch set it.
            if (targetSlide is QABaseFragment) {
                if (!targetSlide.question.alternativeQuestion?.text.isNullOrBlank()) {
                    extraButton?.text = targetSlide.question.alternativeQuestion?.text
                    extraButton?.visibility = View.VISIBLE
                } else if (!targetSlide.question.noneAnswerText.isNullOrBlank()) {
                    extraButton?.text = targetSlide.question.noneAnswerText
                    extraButton?.visibility = View.VISIBLE
                }

                // Skip becomes visible only with a custom skipText. Otherwise only its label is
                // reset to the default, and its visibility stays as the type branch left it.
                if (!targetSlide.question.skipText.isNullOrBlank()) {
                    skipButton?.text = targetSlide.question.skipText
                    skipButton?.visibility = View.VISIBLE
                } else {
                    skipButton?.text = getString(R.string.skip_btn)
                }
            }

            // Refreshes the fragment once its view has processed pending layout, then lifts the
            // blocking view 300 ms later if the activity is still alive. If the fragment has no
            // view, neither step runs.
            targetSlide.view?.post {
                targetSlide.updateViews()
                blockingView?.postDelayed({
                    if (!isFinishing) {
                        setBlockingViewVisibility(View.GONE)
                    }
                }, 300)
            }
        }
    }

    /**
     * Every tap first shows the blocking view. A slide change, setupSlide or the one-second
     * timeout in setBlockingViewVisibility clears it again, so a tap that leads nowhere still
     * releases input after a second.
     */
    private fun initNavigationButtons() {
        extraButton?.setOnClickListener {
            val fullScreenOverlay = findViewById<FrameLayout>(R.id.fl_overlay_container_full_screen)
            val normalOverlay = findViewById<FrameLayout>(R.id.fl_overlay_container)
            // The subclass hook runs before any default handling, even when the tap only closes an
            // open overlay.
            onSecondaryButtonPressed()
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

            setBlockingViewVisibility(View.VISIBLE)

            // While an overlay is open, the extra button only closes it and stores nothing.
            if (fullScreenOverlay?.visibility == View.VISIBLE || normalOverlay?.visibility == View.VISIBLE) {
                hideOverlay()
            } else {
                if (currentSlide == null) return@setOnClickListener
                currentSlide.let { slide ->
                    when {
                        // On the level result slide, the extra button marks the flow as partially
                        // completed.
                        slide is QALevelResultFragment -> {
                            setPartiallyCompleted()
                        }
                        // A slide that is neither a level result nor a question gets no action
                        // here; only the blocking view's timeout releases input.
                        slide is QABaseFragment -> {
                            if (currentSlide == null) return@setOnClickListener
                            (currentSlide as? QABaseFragment)?.let { baseQuestionSlide ->
                                if (baseQuestionSlide.question.alternativeQuestion != null) {
                                    val alternateQuestion = getAlternateQuestion(baseQuestionSlide.question.alternativeQuestion!!.questionId)
                                    val alternateQuestionFragment = getSlideBasedOnQuestionType(alternateQuestion)

                                    showOverlay(alternateQuestionFragment, false)
                                    return@setOnClickListener
                                }

                                // Without an alternative, a non-blank noneAnswerText makes this
                                // tap the none answer: it is stored, the slide is redrawn, and the
                                // tap is tracked toward the following slide. goToNextSlide runs
                                // even when there is no none text.
                                if (!baseQuestionSlide.question.noneAnswerText.isNullOrBlank()) {
                                    // -2 stores the "none" answer for this question
                                    replaceAnswer(
                                        (baseQuestionSlide).question.questionId,
                                        -2,
                                        baseQuestionSlide.question.alternativeQuestion?.questionId
                                    )
                                    baseQuestionSlide.updateViews()
                                    processTrackingParams(extraButton?.text.toString(), baseQuestionSlide, getNextSlideIfAny())
                                }
                                goToNextSlide()
                            }
                        }
                    }
                }
            }
        }

        nextButton?.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            setBlockingViewVisibility(View.VISIBLE)
            // The actual advance logic lives in NextSlideOnClickListener, and a new instance
            // handles each tap.
            val listener = NextSlideOnClickListener()
            listener.onClick(it)
        }

        backButton?.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // Tracked before navigating, so currentFragment and previousFragment still describe
            // the slide being left and its target.
            addTrackingDetails("Back Button", currentFragment, previousFragment)
            setBlockingViewVisibility(View.VISIBLE)
            onBackPressed()
        }

        skipButton?.setOnClickListener {
            onSkipPressed()
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            setBlockingViewVisibility(View.VISIBLE)
            // Only a QABaseFragment with its own skipText skips a single question: -1 is stored as
            // its answer and the flow advances. Any other slide, or a question without skipText,
            // hands over to skipOnboarding.
            if (currentSlide == null) return@setOnClickListener
            currentSlide?.let { skippedSlide ->
                if (skippedSlide is QABaseFragment && !skippedSlide.question.skipText.isNullOrBlank()) {
                    // -1 stores the question as skipped
                    replaceAnswer(
                        skippedSlide.question.questionId,
                        -1,
                        skippedSlide.question.alternativeQuestion?.questionId
                    )

                    skippedSlide.updateViews()
                    processTrackingParams(skipButton?.text.toString(), skippedSlide, getNextSlideIfAny())
                    goToNextSlide()
                } else {
                    skipOnboarding()
                }
            }
        }

        // Both buttons start hidden, and setupSlide reveals them per slide.
        nextButton?.visibility = View.GONE
        extraButton?.visibility = View.GONE
    }

    /**
     * Must return the question that an alternativeQuestion id refers to; the result becomes the
     * overlay slide.
     */
    abstract fun getAlternateQuestion(questionId: Int): OnboardingQuestionVO

    /**
     * SELECTION with MULTIPLE gives QAMultipleFragment, and SELECTION with any other selection
     * gives QASingleFragment. HEALTH gives QAHealthFragment, and every other layout value falls
     * back to QAChipsFragment.
     */
    protected fun getSlideBasedOnQuestionType(question: OnboardingQuestionVO): QABaseFragment {
        if (question.layout == QuestionLayout.SELECTION.value) {
            if (question.selection == QuestionTypeSelection.MULTIPLE.value) {
                return QAMultipleFragment.createInstance(question)
            }
            return QASingleFragment.createInstance(question)
        } else if (question.layout == QuestionLayout.HEALTH.value) {
            return QAHealthFragment.createInstance(question)
        }
        return QAChipsFragment.createInstance(question)
    }

    override fun onSlideChanged(oldFragment: IntroBaseFragment?, newFragment: IntroBaseFragment?, fromSlidePosition: Int, newSlidePosition: Int) {
        super.onSlideChanged(oldFragment, newFragment, fromSlidePosition, newSlidePosition)

        // A negative fromSlidePosition marks the first slide shown; for example, -1 to 0 logs
        // "starting with fragment pos 0".
        val message = if (fromSlidePosition >= 0) "from fragment pos $fromSlidePosition to $newSlidePosition" else "starting with fragment pos $newSlidePosition"
        Log.d(TAG, message)
        // A null new fragment ends the method here, after logging, so no button setup, shadow
        // handling or blocking-view release happens.
        setupSlide(newFragment ?: return)
        handleToolbarShadow(newFragment, false)
        // Hides the view after 300 ms without cancelling the timer from setBlockingViewVisibility.
        // That timer later finds the view gone and leaves it.
        blockingView?.postDelayed({
            if (!isFinishing) {
                blockingView?.visibility = View.GONE
            }
        }, 300)
    }

    /**
     * Public so slide fragments can toggle the button. onBackPressed re-enables both buttons when
     * stepping back.
     */
    fun handleNextButton(isEnabled: Boolean) {
        nextButton?.isEnabled = isEnabled
    }

    fun handleExtraButton(isEnabled: Boolean) {
        extraButton?.isEnabled = isEnabled
    }

    //region Tracking
    protected fun processTrackingParams(buttonText: String, currentFragment: IntroBaseFragment, targetFragment: IntroBaseFragment?) {
        if (currentFragment is QAPostNameFragment || currentFragment is QALevelResultFragment || currentFragment is QAPreRecommendationFragment) {
            val currentSlideName = getSlideName(currentFragment)
            val nextSlideName = targetFragment?.let { getSlideName(it) } ?: ""
            addTracking(buttonText, currentSlideName, nextSlideName)
        } else if (currentFragment is QAMultipleFragment || currentFragment is QASingleFragment || currentFragment is QAChipsFragment || currentFragment is QAHealthFragment) {
            addTrackingDetails(buttonText, currentFragment, targetFragment)
        }
    }

    protected fun addTrackingDetails(buttonText: String, currentFragment: IntroBaseFragment, targetFragment: IntroBaseFragment?) {
        val currentSlideName = getSlideName(currentFragment)
        // Unlike processTrackingParams, a missing target here falls back to the screen the flow
        // came from. For example, going back from the first slide while isStartOnboarding is true
        // tracks "Welcome Screen" as next.
        val defaultPreviousSlideName = if (isStartOnboarding) "Welcome Screen" else "Yoga-Profile Screen"
        val nextSlideName = targetFragment?.let { getSlideName(it) } ?: defaultPreviousSlideName

        //extract and send information of the question and chosen answers
        var question: String? = null
        val answers = mutableListOf<String>()

        // Labels are collected in the question's answer order, not the order of the ids. For
        // example, ids [5, 2] against answers 1 to 5 yield the labels of 2 and then 5. A null id
        // list leaves the answers empty, while the question text is still sent.
        if (currentFragment is QABaseFragment) {
            question = currentFragment.question.question
            getAnswerIds(currentFragment)?.let { ids ->
                currentFragment.question.answers.forEach { answer ->
                    if (ids.contains(answer.answerId)) {
                        answers.add(answer.label)
                    }
                }
            }
        }
        addTracking(buttonText, currentSlideName, nextSlideName, question, answers)
    }

    /**
     * Returns the answer ids the subclass has stored for the fragment's question, or null. Only
     * ids that match one of the question's answers produce a label.
     */
    abstract fun getAnswerIds(currentFragment: QABaseFragment): List<Int>?

    internal fun getSlideName(fragment: IntroBaseFragment): String {
        var currentSlideName = fragment.javaClass.simpleName
        when (fragment) {
            is QARegistrationFragment -> {
                currentSlideName = "Register Screen"
            }
            is QANameFragment, is QAPostNameFragment -> {
                currentSlideName = "Name Screen"
            }
            is QALevelResultFragment -> {
                currentSlideName = "Level Screen"
            }
            is QAPreRecommendationFragment -> {
                currentSlideName = "Onboarding Recommendations Intro Screen"
            }
            is QABaseFragment -> {
                currentSlideName = fragment.question.headline
            }
        }
        return currentSlideName
    }

    private fun addTracking(
        buttonText: String,
        currentSlide: String,
        nextSlide: String,
        question: String? = null,
        answers: List<String>? = null
    ) {
        // questionDetails stays null for screen-only events. When a question is given, it carries
        // question_name and, if present, the answers list.
        var questionDetails: MutableMap<String, Any>? = null
        if (question != null) {
            questionDetails = mutableMapOf()
            questionDetails["question_name"] = question
            answers?.let {
                questionDetails["answers"] = it
            }
        }
        // The current screen name gets a flow prefix, so "Level Screen" becomes "Onboarding Level
        // Screen" when isStartOnboarding is true. The next screen name is passed without a prefix.
        trackingHelper.trackCTAClick(questionDetails, buttonText, String.format(if (isStartOnboarding) "Onboarding %s" else "Yoga-Profile %s", currentSlide), nextSlide)
    }

    //endregion
    override fun onBackPressed() {
        // Back is resolved in priority order. An open overlay is closed first. The registration
        // slide resets the app's started flag and switches to the welcome screen. Any slide past
        // index 0 steps back through the base class.
        val currentSlide = currentSlide
        val previousSlide = getPreviousSlideIfAny()

        when {
            isOverlayShowing() -> hideOverlay()
            currentSlide is QARegistrationFragment -> {
                (applicationContext as AlveNorApp).setQAActivityStarted(false)
                switchToWelcomeScreen()
            }
            currentlySelectedItem > 0 -> {
                setBlockingViewVisibility(View.VISIBLE)
                handleNextButton(true)
                handleExtraButton(true)
                if (previousSlide != null) {
                    // The previous slide's buttons are set up before super.onBackPressed moves
                    // back. Both buttons are re-enabled in case the current slide had disabled
                    // them.
                    setupSlide(previousSlide)
                }
                super.onBackPressed()
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    /**
     * Shows a readable message and logs the current question, or the slide index for non-question
     * slides. It then releases the blocking view so input is accepted again.
     */
    fun showErrorDialog(error: Exception?) {
        val message = error?.getReadableMessage()
        GenericAlertDialogHelper.showErrorAlertDialog(this@QAActivity, message)
        Log.e(TAG, "slide_step ${(currentSlide as? QABaseFragment)?.question ?: currentlySelectedItem} - error: $error")
        setBlockingViewVisibility(View.GONE)
    }

    /**
     * The pre-recommendation slide shows its own loading overlay and returns its view. Every other
     * slide uses the activity-wide loading view and gets null.
     */
    fun setLoadingVisibility(currentFragment: IntroBaseFragment?, show: Boolean): View? {
        return if (currentFragment is QAPreRecommendationFragment) {
            currentFragment.setLoadingOverlayVisibility(show)
        } else {
            setIsLoading(show)
            null
        }
    }

    /**
     * Works on the slide's scroll_view and the activity's top_container. With reset true, it
     * scrolls a scrolled slide back to the top and clears the shadow. Otherwise, it syncs the
     * shadow to the current offset after 200 ms and installs a scroll listener. It returns null
     * early when the slide has no view.
     */
    protected fun handleToolbarShadow(slide: IntroBaseFragment?, reset: Boolean? = false): NestedScrollView? {
        val context = slide?.view?.context ?: return null
        val scrollView = slide.view?.findViewById<NestedScrollView>(R.id.scroll_view)
        val toolbarContainer = findViewById<View>(R.id.top_container)
        // translationZ uses 2 dp and elevation uses 6 dp, both converted with
        // ViewUtils.convertDpToPixel.
        val smallShadow = ViewUtils.convertDpToPixel(2f, context)
        val bigShadow = ViewUtils.convertDpToPixel(6f, context)
        if (reset == true) {
            // The scroll view is returned only when it was not already at the top. A null scroll
            // view also yields null, because null != 0 is true and view takes the null value.
            val view = if (scrollView?.scrollY != 0) scrollView else null
            view?.let {
                // The scroll and the shadow reset run inside the post, not immediately.
                scrollView?.post {
                    if (!isFinishing) {
                        view.smoothScrollTo(0, 0)
                        toolbarContainer.translationZ = 0f
                        toolbarContainer.elevation = 0f
                    }
                }
            }
            return view
        }

        // Apply the shadow matching the current scroll state
        toolbarContainer?.postDelayed({
            if (!isFinishing) {
                when {
                    scrollView == null || scrollView.scrollY == 0 -> {
                        toolbarContainer?.translationZ = 0.toFloat()
                        toolbarContainer?.elevation = 0.toFloat()
                    }
                    else -> {
                        toolbarContainer?.translationZ = smallShadow
                        toolbarContainer?.elevation = bigShadow
                    }
                }
            }
        }, 200)

        // The shadow is removed only on an upward scroll that has reached the top. Every other
        // scroll event turns it on, including downward ones. Setting the listener replaces any
        // listener set earlier on the same view.
        scrollView?.let { view ->
            view.setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, oldScrollY: Int ->
                if (toolbarContainer == null) return@setOnScrollChangeListener
                if (!isFinishing) {
                    when {
                        !view.canScrollVertically(-1) && oldScrollY > scrollY -> {
                            toolbarContainer.elevation = 0f
                            toolbarContainer.translationZ = 0f
                        }
                        else -> {
                            toolbarContainer.translationZ = smallShadow
                            toolbarContainer.elevation = bigShadow
                        }
                    }
                }
            }
        }
        return scrollView
    }

    /**
     * Lets slide fragments navigate themselves: isDone true finishes through onDonePressed,
     * otherwise onNextPressed is called with a null second argument.
     */
    fun performUserGoesToNextSlide(fragment: IntroBaseFragment, isDone: Boolean = false) {
        if (!isDone) {
            onNextPressed(fragment, null)
        } else {
            onDonePressed(fragment)
        }
    }

    /**
     * Scrolls the current slide to the top and clears the toolbar shadow, then shows the chosen
     * container. The transaction replaces the container's content and goes on the back stack. Full
     * screen is the default; the extra button uses the normal container.
     */
    fun showOverlay(fragment: Fragment, showFullScreen: Boolean = true) {
        val fullScreenOverlay = findViewById<FrameLayout>(R.id.fl_overlay_container_full_screen)
        val normalOverlay = findViewById<FrameLayout>(R.id.fl_overlay_container)

        handleToolbarShadow(currentSlide, true)

        var overlayRes = R.id.fl_overlay_container_full_screen
        if (showFullScreen) {
            fullScreenOverlay?.visibility = View.VISIBLE
        } else {
            normalOverlay?.visibility = View.VISIBLE
            overlayRes = R.id.fl_overlay_container
        }
        val fragTrans = supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_bottom)
            .replace(overlayRes, fragment)
        fragTrans.addToBackStack(null).commit()

        lastSlideQuestionIdShownInOverlay = (fragment as? QABaseFragment)?.question?.questionId ?: -1

        (fullScreenOverlay ?: normalOverlay)?.postDelayed({
            if (fragment is QABaseFragment) {
                setupSlide(fragment)
            }
        }, 300)
    }

    /**
     * Does nothing unless both overlay containers exist. Tracking uses the next button's label,
     * with the overlay as the screen being left and the current slide as the target.
     */
    protected fun hideOverlay() {
        val fullScreenOverlay = findViewById<FrameLayout>(R.id.fl_overlay_container_full_screen)
        val normalOverlay = findViewById<FrameLayout>(R.id.fl_overlay_container)
        if (fullScreenOverlay != null && normalOverlay != null) {

            //Fire the tracking params in case some overlay was shown for the currently displayed slide
            currentSlide?.let { slide ->
                getSlideOverlayIfAny()?.let { potentialOverlayRemovedFragment ->
                    processTrackingParams(nextButton!!.text.toString(), potentialOverlayRemovedFragment, slide)
                }
            }

            // Removes every fragment that is not an IntroBaseFragment, plus every
            // IntroBaseFragment flagged showsAsOverlay, each in its own transaction.
            // IntroBaseFragments without the flag stay.
            supportFragmentManager?.fragments?.forEach {
                if (it !is IntroBaseFragment || it.showsAsOverlay) {
                    supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_bottom)
                        .remove(it)
                        .commit()
                }
            }

            // The containers are hidden after 300 ms, not at once. Then setupSlide restores the
            // current slide's buttons, which the overlay's setup had replaced.
            normalOverlay.postDelayed({
                if (!isFinishing) {
                    normalOverlay.visibility = View.GONE
                    fullScreenOverlay.visibility = View.GONE


                    //make sure we properly reset everything again for the current slide
                    currentSlide?.let {
                        setupSlide(it)
                    }
                }
            }, 300)
        }
    }

    /**
     * Returns the first IntroBaseFragment in the fragment manager that is flagged showsAsOverlay,
     * or null. It is used to route activity results and to track the overlay being closed.
     */
    internal fun getSlideOverlayIfAny(): IntroBaseFragment? {
        supportFragmentManager?.fragments?.forEach {
            if (it is IntroBaseFragment) {
                if (it.showsAsOverlay) {
                    return it
                }
            }
        }
        return null
    }

    /**
     * Decides by container visibility alone, not by fragment state, matching the check in the
     * extra button listener.
     */
    private fun isOverlayShowing(): Boolean {
        val fullScreenOverlay = findViewById<FrameLayout>(R.id.fl_overlay_container_full_screen)
        val normalOverlay = findViewById<FrameLayout>(R.id.fl_overlay_container)
        if (fullScreenOverlay?.visibility == View.VISIBLE || normalOverlay?.visibility == View.VISIBLE) {
            return true
        }
        return false
    }

    /**
     * The base class refused this navigation, so no slide change will clear the blocking view. It
     * is released here at once instead of waiting for the timeout.
     */
    override fun onIllegallyRequestedPreviousSlide() {
        super.onIllegallyRequestedPreviousSlide()
        setBlockingViewVisibility(View.GONE)
    }

    override fun onIllegallyRequestedNextSlide() {
        super.onIllegallyRequestedNextSlide()
        setBlockingViewVisibility(View.GONE)
    }

    //Interfaces
    override fun setIsLoading(value: Boolean) {
        val loadingView = findViewById<LoadingDisplayView>(R.id.loadingDisplayView)
        loadingView.setLoading(value)
    }

    /**
     * A null or empty error, or a missing alert bar, leaves the current alert unchanged.
     */
    override fun setError(error: String?) {
        val alertBar = findViewById<AlertBarView>(R.id.alertBarView)
        if (!error.isNullOrEmpty() && alertBar != null) {
            alertBar.error = error
        }
    }

    /**
     * Each call cancels the previous auto-hide. Showing the view schedules a new one-second hide
     * on the main looper; it acts only if the view is still visible and the activity is not
     * finishing. For example, if the view is shown at 0 ms and again at 600 ms, it is hidden at
     * 1600 ms unless something hides it earlier.
     */
    protected fun setBlockingViewVisibility(visibility: Int) {
        blockingView?.visibility = visibility
        //make sure the blocking view never persists, under any circumstance, no matter what, not even when an async function doesn't return
        blockingViewVisibilityHandler?.removeCallbacksAndMessages(null)//stop any older clean up process if any

        if (visibility == View.VISIBLE) {
            blockingViewVisibilityHandler = Handler(Looper.getMainLooper())
            blockingViewVisibilityHandler?.postDelayed({
                this@QAActivity.runOnUiThread {
                    if (!isFinishing) {
                        if (blockingView?.visibility == View.VISIBLE) {
                            blockingView?.visibility = View.GONE
                        }
                    }
                }
            }, (1000))
        }
    }

    /**
     * Fills the format placeholder in the post-name and pre-recommendation titles. A blank value
     * keeps the fragments' own titles.
     */
    abstract val registrationFirstName: String

    /**
     * When non-null, its levelName fills the pre-recommendation description.
     */
    abstract val registrationUserLevel: LevelVO?

    abstract val isBasicRegistrationInfoAvailable: Boolean

    /**
     * Called from onCreate on a fresh start only.
     */
    abstract fun loadInitialSlides()

    abstract fun skipOnboarding()

    abstract fun switchToWelcomeScreen()

    /**
     * Receives real answer ids, plus -1 for a skipped question and -2 for the none answer. The
     * alternative question's id is passed along when the question has one.
     */
    abstract fun replaceAnswer(questionId: Int, answerId: Int, alternateQuestionId: Int?)

    /**
     * Hook that runs at the start of every skip tap, before anything is stored or the onboarding
     * is left.
     */
    open fun onSkipPressed() {
    }

    /**
     * Hook that runs first on every extra-button tap.
     */
    open fun onSecondaryButtonPressed() {

    }

    /**
     * Applies the shared wave composition when one is available and starts from the frame held in
     * LottieAnimationModel.
     */
    private fun setupWaveAni() {
        val waveLottiAnimationView = findViewById<LottieAnimationView>(R.id.lottie_wave)
        val composition = LottieAnimationModel.waveComposition
        if (composition != null) {
            waveLottiAnimationView?.setComposition(composition)
        }
        waveLottiAnimationView?.let {
            it.repeatMode = ValueAnimator.RESTART
            it.setFrame(LottieAnimationModel.waveFrame)
            it.resumeAnimation()
        }
    }

    /**
     * Re-syncs to the shared wave frame on every resume, because setupWaveAni runs only on a fresh
     * start.
     */
    override fun onResume() {
        super.onResume()
        val waveLottiAnimationView = findViewById<LottieAnimationView>(R.id.lottie_wave)
        waveLottiAnimationView?.setFrame(LottieAnimationModel.waveFrame)
        waveLottiAnimationView?.resumeAnimation()
    }

    override fun onPause() {
        val waveLottiAnimationView = findViewById<LottieAnimationView>(R.id.lottie_wave)
        waveLottiAnimationView?.pauseAnimation()
        super.onPause()
    }

    /**
     * Called when the extra button is tapped on the level result slide.
     */
    abstract fun setPartiallyCompleted()
}
