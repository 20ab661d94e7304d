package de.alvenor.videoapp.jobs

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.AppTestSupport
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.onboarding.presentation.view.questions.QAPersonalisedOnboardingActivity
import de.alvenor.videoapp.onboarding.presentation.view.welcome.WelcomeIntroActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.onboarding.presentation.view.recommendations.RecommendationUserListTitleFragment
import de.alvenor.videoapp.onboarding.presentation.view.recommendations.RecommendationVideosFragment
import android.view.ViewGroup
import android.widget.CompoundButton
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.questions.QAChipsFragment
import de.alvenor.videoapp.onboarding.presentation.view.questions.QAHealthFragment
import de.alvenor.videoapp.onboarding.presentation.view.questions.QALevelResultFragment
import de.alvenor.videoapp.onboarding.presentation.view.questions.QASingleFragment
import de.alvenor.videoapp.onboarding.presentation.view.recommendations.QAPreRecommendationFragment
import org.robolectric.annotation.Config
import com.google.android.material.textfield.TextInputLayout
import de.alvenor.videoapp.onboarding.presentation.view.questions.QANameFragment
import de.alvenor.videoapp.onboarding.presentation.view.questions.QAPostNameFragment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Registration and onboarding: each job from the app's start, through its real slides, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class OnboardingJobsTest {

    /**
     * JUnit 4 builds a new instance for every test method, so each test starts its own backend,
     * and tearDown stops it again.
     */
    private val backend: BackendServer = AppTestSupport.startBackend()

    @After
    fun tearDown() = backend.stop()

    /**
     * This is a getter, not a stored value: Koin is asked on every access, so assertions see the
     * session the app holds at that moment.
     */
    private val session get() = KoinJavaComponent.get<ISessionModel>(ISessionModel::class.java)

    /** Job 7: the button waits for a valid address, password and the privacy switch; a taken address is refused, a new one registers and (English) opens Home. */
    @Test
    fun job7_registerWithEmail() {
        val onboarding = openRegistration()
        val register = onboarding.findViewById<Button>(R.id.btn_register)
        // "clara@example" has no dot after the at sign. Even after the password is entered and the
        // privacy switch is set, the button must stay disabled.
        type(onboarding, R.id.et_register, "clara@example")
        type(onboarding, R.id.et_pw, "clara-pass-1")
        onboarding.findViewById<SwitchCompat>(R.id.switch_privacy).performClick()
        assertFalse(register.isEnabled)
        // Only the address changes here, so the button turning enabled shows the address was the
        // last unmet condition. The backend refuses this address as already taken.
        type(onboarding, R.id.et_register, "ben@example.com")
        assertTrue(register.isEnabled)
        register.performClick()
        val taken = "This e-mail address is already taken."
        // The refusal arrives as a dialog, and its text is read from the latest shown dialog. The
        // dialog is dismissed before the retry with a free address.
        assertTrue(AppTestSupport.await(20) { taken in dialogTexts() })
        ShadowDialog.getLatestDialog().dismiss()

        type(onboarding, R.id.et_register, "clara@example.com")
        register.performClick()
        // follow keeps tracking started activities until one is MainActivity and shows the
        // greeting, waiting up to a bound of 30.
        val main = AppTestSupport.follow(onboarding, 30) { it is MainActivity && "Hello!" in AppTestSupport.texts(it.window.decorView) }
        assertTrue("Hello!" in AppTestSupport.texts(main.window.decorView))
        assertEquals("clara@example.com", session.sessionData?.email)
        // This test has no qualifiers, so it runs in the default English configuration, and the
        // stored locale is expected to be "en".
        assertEquals("en", backend.user("clara@example.com")["locale"])
    }

    /** Job 8: the terms switch unlocks the Facebook button; an identity already registered is refused, Clara's registers and (English) opens her Home. */
    @Test
    fun job8_registerWithFacebook() {
        val onboarding = openRegistration()
        onboarding.findViewById<View>(R.id.btn_facebook).performClick()
        // The Facebook button swaps in another set of views, so registerButton only exists after
        // this wait.
        assertTrue(AppTestSupport.await(10) { onboarding.findViewById<Button>(R.id.registerButton) != null })
        val register = onboarding.findViewById<Button>(R.id.registerButton)
        // The button stays disabled until the switchCompat switch is clicked.
        assertFalse(register.isEnabled)
        onboarding.findViewById<SwitchCompat>(R.id.switchCompat).performClick()
        register.performClick()
        // The identity "fb-1001" is answered for the login, and the backend is expected to refuse
        // it as already registered.
        SignInJobsTest.answerFacebookLogin(onboarding, "fb-test-token-anna", "fb-1001")
        assertTrue(AppTestSupport.await(20) { dialogTexts().contains("This Facebook account is already registered.") })
        ShadowDialog.getLatestDialog().dismiss()

        // The same button is reused after the dialog is dismissed, this time with a second
        // identity.
        register.performClick()
        SignInJobsTest.answerFacebookLogin(onboarding, "fb-test-token-clara", "fb-2002")
        val main = AppTestSupport.follow(onboarding, 30) { it is MainActivity && "Hello Clara!" in AppTestSupport.texts(it.window.decorView) }
        assertTrue("Hello Clara!" in AppTestSupport.texts(main.window.decorView))
        // This checks that the backend linked the Facebook id to Clara's e-mail address.
        assertEquals("fb-2002", backend.facebookId("clara@example.com"))
    }

    /** Job 9 (German): a name with a digit is refused on the slide; "Dora" is stored as the account's first name and greets on the next slide. */
    @Test
    @Config(qualifiers = "de")
    fun job9_enterFirstName() {
        val onboarding = registerGerman("dora@example.com")
        // "D0ra" contains the digit zero. Next must show an error on the name field, stay on the
        // same slide and store nothing.
        type(onboarding, R.id.et_name, "D0ra")
        next(onboarding)
        assertTrue(AppTestSupport.await(5) { onboarding.findViewById<TextInputLayout>(R.id.til_name).error == "Please enter a valid name." })
        assertTrue(onboarding.currentSlide is QANameFragment)
        // A missing key reads as null, which shows that no first name reached the backend.
        assertEquals(null, backend.user("dora@example.com")["firstname"])

        type(onboarding, R.id.et_name, "Dora")
        next(onboarding)
        assertTrue(AppTestSupport.await(20) { onboarding.currentSlide is QAPostNameFragment })
        // The forced unwrap is only reached after the wait above has seen the post-name slide.
        assertTrue("Nice to meet you, Dora!" in AppTestSupport.texts(onboarding.currentSlide!!.requireView()))
        assertEquals("Dora", backend.user("dora@example.com")["firstname"])
    }

    /** Job 10 (German): Next waits for an answer; single and body-part answers (several where allowed) and the style question's "none" (-2) reach the backend, which answers the recommendations. */
    @Test
    @Config(qualifiers = "de")
    fun job10_personalisedQuestionnaire() {
        val onboarding = toQuestions()
        assertTrue("Wie viel Yoga-Erfahrung hast du?" in AppTestSupport.texts(onboarding.currentSlide!!.requireView()))
        assertFalse(onboarding.findViewById<Button>(R.id.btn_next).isEnabled)
        // Both labels are tapped, but the expected answer for question 1 is the single id 2, so
        // the second tap replaces the first.
        tap(onboarding, "Viel")
        tap(onboarding, "Ein wenig")
        assertTrue(onboarding.findViewById<Button>(R.id.btn_next).isEnabled)
        // The level slide is only passed once it allows forward navigation. It sets that itself,
        // which job 11 ties to the backend's level.
        nextTo(onboarding) { it is QALevelResultFragment && it.isForwardNavigationAllowed }
        nextTo(onboarding) { it is QAChipsFragment }
        // The extra button labelled "Keine Vorliebe" leaves the style question without Next and
        // moves straight to the health slide. It is expected to be stored as -2.
        AppTestSupport.click(onboarding.findViewById(R.id.btn_extra), "Keine Vorliebe")
        assertTrue(AppTestSupport.await(20) { onboarding.currentSlide is QAHealthFragment })
        // This is the same settling pause nextTo takes, needed because this slide was reached
        // without it.
        AppTestSupport.idle(700)
        tap(onboarding, "Nacken")
        tap(onboarding, "Schultern")
        nextTo(onboarding) { it is QASingleFragment }
        tap(onboarding, "Abends")
        nextTo(onboarding) { it is QAPreRecommendationFragment }
        // The map goes from question id to answer ids. Equality with the backend's record also
        // means no other answers were stored.
        val answers = mapOf(1 to listOf(2), 2 to listOf(-2), 3 to listOf(10, 11), 5 to listOf(23))
        assertTrue(AppTestSupport.await(10) { backend.answers("dora@example.com") == answers })
    }

    /** Job 11 (German): the level slide shows the backend's level for the experience answer; "Later" marks the onboarding partially completed and opens Home. */
    @Test
    @Config(qualifiers = "de")
    fun job11_yogaLevelResult() {
        val onboarding = toQuestions()
        tap(onboarding, "Ein wenig")
        nextTo(onboarding) { it is QALevelResultFragment && it.isForwardNavigationAllowed }
        val texts = AppTestSupport.texts(onboarding.currentSlide!!.requireView())
        // Passing texts.toString() as the message prints every visible text if the check fails.
        assertTrue(texts.toString(), "Du hast schon erste Erfahrung." in texts && "Your level is Grundstufe (level 2)." in texts)
        // the boxes up to the user's level show filled, the one above only outlined
        val filled = listOf(R.id.tv_level_0, R.id.tv_level_1, R.id.tv_level_2, R.id.tv_level_3)
            .map { (onboarding.findViewById<View>(it).background.current as GradientDrawable).color != null }
        // A box counts as filled when its GradientDrawable has a fill colour. Level 2 fills boxes
        // 0, 1 and 2 and leaves box 3 outlined.
        assertEquals(listOf(true, true, true, false), filled)
        // On this slide the extra button is the "Later" action.
        onboarding.findViewById<Button>(R.id.btn_extra).performClick()
        val main = AppTestSupport.follow(onboarding, 30) { it is MainActivity && "Hello Dora!" in AppTestSupport.texts(it.window.decorView) }
        assertTrue("Hello Dora!" in AppTestSupport.texts(main.window.decorView))
        assertEquals("partially_completed", backend.user("dora@example.com")["onboarding_state"])
    }

    /** Job 12 (German): the recommended videos are listed; two videos ticked apart by a scroll show ticked, and with a title (an empty one is refused) become Dora's first list, then Home opens her lists. */
    @Test
    @Config(qualifiers = "de")
    fun job12_recommendationsAndFirstUserList() {
        val onboarding = toQuestions()
        tap(onboarding, "Ein wenig")
        nextTo(onboarding) { it is QALevelResultFragment && it.isForwardNavigationAllowed }
        nextTo(onboarding) { it is QAChipsFragment }
        tap(onboarding, "Sanft & ruhig")
        nextTo(onboarding) { it is QAHealthFragment }
        tap(onboarding, "Nacken")
        nextTo(onboarding) { it is QASingleFragment }
        tap(onboarding, "Abends")
        nextTo(onboarding) { it is QAPreRecommendationFragment }
        assertTrue("Almost done, Dora!" in AppTestSupport.texts(onboarding.currentSlide!!.requireView()))
        nextTo(onboarding) { it is RecommendationVideosFragment }
        val list = onboarding.currentSlide!!.requireView().findViewById<RecyclerView>(R.id.videoListRecyclerView)
        // The adapter is filled asynchronously, so the test waits until at least one row exists.
        assertTrue(AppTestSupport.await(10) { list.childCount > 0 })
        // Next stays disabled until at least one video is ticked.
        assertFalse(onboarding.findViewById<Button>(R.id.btn_next).isEnabled)
        // Row 5 is scrolled to and bound before it is clicked. Without the scroll and idle,
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and the
        // forced unwrap throws.
        val titles = listOf(0, 5).map { position ->
            list.scrollToPosition(position)
            AppTestSupport.idle(200)
            val row = list.findViewHolderForAdapterPosition(position)!!.itemView
            row.findViewById<View>(R.id.cv_root).performClick()
            row.findViewById<TextView>(R.id.videoTitle).text.toString()
        }
        assertEquals(listOf("Yin für den Rücken", "Kraftvoller Vinyasa"), titles)
        // Every position is scrolled to and read again, so a recycled row holder would show a
        // wrongly kept tick. Only positions 0 and 5 may come out ticked.
        val ticked = (0 until list.adapter!!.itemCount).filter { position ->
            list.scrollToPosition(position)
            AppTestSupport.idle(200)
            list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<CompoundButton>(R.id.checkBox).isChecked
        }
        assertEquals(listOf(0, 5), ticked)
        assertTrue(onboarding.findViewById<Button>(R.id.btn_next).isEnabled)
        nextTo(onboarding) { it is RecommendationUserListTitleFragment }
        // Next with an empty title must be refused with the name error.
        next(onboarding)
        assertTrue(AppTestSupport.await(5) { onboarding.findViewById<TextInputLayout>(R.id.til_user_list_title).error == "Please enter a valid name." })
        type(onboarding, R.id.et_user_list_title, "Mein Start")
        next(onboarding)
        // Saving the list shows a dialog, and its positive button leads on to Home.
        assertTrue(AppTestSupport.await(20) { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btn_positive) != null })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_positive).performClick()

        val main = AppTestSupport.follow(onboarding, 30) { it is MainActivity && "Mein Start" in AppTestSupport.texts(it.window.decorView) }
        assertTrue(AppTestSupport.texts(main.window.decorView).toString(), "Mein Start" in AppTestSupport.texts(main.window.decorView))
        // The backend is expected to report one list, with its title, its origin and the ids of
        // the two ticked videos.
        assertEquals(listOf("Mein Start (onboarding): [102, 103]"), backend.lists("dora@example.com"))
        assertEquals("fully_completed", backend.user("dora@example.com")["onboarding_state"])
    }

    /** Job 13 (German): back on the registration slide returns to Welcome; after registering and naming, Skip marks the onboarding skipped and opens Home. */
    @Test
    @Config(qualifiers = "de")
    fun job13_skipOnboarding() {
        val first = openRegistration()
        // Back on the registration slide must return to the welcome activity.
        first.findViewById<View>(R.id.iv_back).performClick()
        val welcome = AppTestSupport.follow(first, 10) { it is WelcomeIntroActivity }
        assertTrue(welcome is WelcomeIntroActivity)

        // The welcome activity is passed in so registration starts from it rather than from a
        // fresh app start.
        val onboarding = registerGerman("dora@example.com", welcome)
        type(onboarding, R.id.et_name, "Dora")
        next(onboarding)
        assertTrue(AppTestSupport.await(20) { onboarding.currentSlide is QAPostNameFragment })
        // This pause lets the post-name slide settle before Skip is clicked.
        AppTestSupport.idle(700)
        onboarding.findViewById<View>(R.id.tv_skip).performClick()
        val main = AppTestSupport.follow(onboarding, 30) { it is MainActivity && "Hello Dora!" in AppTestSupport.texts(it.window.decorView) }
        assertTrue("Hello Dora!" in AppTestSupport.texts(main.window.decorView))
        assertEquals("skipped", backend.user("dora@example.com")["onboarding_state"])
    }

    /** Registers Dora on a German device, enters her name and starts the questions. */
    private fun toQuestions(): QAPersonalisedOnboardingActivity {
        val onboarding = registerGerman("dora@example.com")
        type(onboarding, R.id.et_name, "Dora")
        next(onboarding)
        assertTrue(AppTestSupport.await(20) { onboarding.currentSlide is QAPostNameFragment })
        nextTo(onboarding) { it is QASingleFragment }
        return onboarding
    }

    /** Clicks Next and waits for the slide that [slide] accepts. */
    private fun nextTo(onboarding: QAPersonalisedOnboardingActivity, slide: (IntroBaseFragment) -> Boolean) {
        // Pausing before and after Next lets slide transitions finish, so the click and any later
        // taps hit a settled slide.
        AppTestSupport.idle(700)
        next(onboarding)
        // currentSlide can be null during a transition, so "?.let(slide) == true" treats that as
        // not yet there.
        assertTrue(AppTestSupport.await(20) { onboarding.currentSlide?.let(slide) == true })
        AppTestSupport.idle(700)
    }

    /** Taps the answer labelled [label] on the current slide. */
    private fun tap(onboarding: QAPersonalisedOnboardingActivity, label: String) {
        // This is a depth-first search in child order for the first TextView whose text equals the
        // label exactly.
        fun find(view: View): View? = if (view is TextView && view.text.toString() == label) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // The label must exist on the current slide, or the forced unwrap throws.
        var view = find(onboarding.currentSlide!!.requireView())!!
        // The label itself is often not the clickable view, so the loop climbs to the first
        // compound button or view with a click listener. It assumes such an ancestor exists inside
        // the view tree.
        while (view !is CompoundButton && !view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        AppTestSupport.idle(100)
    }

    /** Registers [email] on a German device; the app goes on to the name slide. */
    private fun registerGerman(email: String, welcome: Activity? = null): QAPersonalisedOnboardingActivity {
        // The cast is the precondition here: the registration screen must be a
        // QAPersonalisedOnboardingActivity.
        val onboarding = openRegistration(welcome) as QAPersonalisedOnboardingActivity
        type(onboarding, R.id.et_register, email)
        type(onboarding, R.id.et_pw, "secret-pass-1")
        onboarding.findViewById<SwitchCompat>(R.id.switch_privacy).performClick()
        onboarding.findViewById<Button>(R.id.btn_register).performClick()
        // A successful registration is shown by the name slide becoming current.
        assertTrue(AppTestSupport.await(20) { onboarding.currentSlide is QANameFragment })
        return onboarding
    }

    private fun next(onboarding: Activity) = onboarding.findViewById<Button>(R.id.btn_next).performClick()

    /**
     * This returns an empty list when no dialog has been shown, so callers can poll it before the
     * dialog appears.
     */
    private fun dialogTexts(): List<String> = ShadowDialog.getLatestDialog()?.let { AppTestSupport.texts(it.window!!.decorView) }.orEmpty()

    private fun openRegistration(shown: Activity? = null): Activity {
        // A given activity is reused; otherwise the app is started and followed to the welcome
        // screen.
        val welcome = shown ?: AppTestSupport.startApp { it is WelcomeIntroActivity }
        welcome.findViewById<View>(R.id.btn_register).performClick()
        // each welcome slide's exit animation starts the registration; on a device CLEAR_TOP leaves the last one
        val onboarding = AppTestSupport.follow(welcome, 10) {
            // The activity kept is the one that has started no further activity and already shows
            // the e-mail field.
            it is QAPersonalisedOnboardingActivity && shadowOf(it).peekNextStartedActivity() == null && it.findViewById<View>(R.id.et_register) != null
        }
        assertTrue(onboarding.findViewById<View>(R.id.et_register) != null)
        return onboarding
    }

    private fun type(activity: Activity, id: Int, text: String) {
        // The field is focused first, as it would be while typing, then its text is replaced as a
        // whole.
        activity.findViewById<TextView>(id).apply { requestFocus(); setText(text) }
    }
}
