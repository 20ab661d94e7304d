package de.alvenor.videoapp.jobs

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.AppTestSupport
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.onboarding.presentation.view.common.widgets.SlidesViewPager
import de.alvenor.videoapp.onboarding.presentation.view.login.LoginActivity
import de.alvenor.videoapp.onboarding.presentation.view.questions.QAPersonalisedOnboardingActivity
import de.alvenor.videoapp.onboarding.presentation.view.welcome.WelcomeIntroActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Issue 12, sign-in and session: each job from the app's start, through its real screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {

    private val backend: BackendServer = AppTestSupport.startBackend()

    @After
    fun tearDown() = backend.stop()

    private val session get() = KoinJavaComponent.get<ISessionModel>(ISessionModel::class.java)

    /** Job 2: the slides advance by themselves every 8 s, one shown at a time, and loop; Register and Log in lead on. */
    @Test
    fun job2_welcomeCarousel() {
        val welcome = startWelcome()
        val pager = welcome.findViewById<SlidesViewPager>(R.id.view_pager)
        fun shownTitle() = (0 until pager.childCount).map { pager.getChildAt(it) }.single { it.alpha == 1f }
            .findViewById<TextView>(R.id.title).text.toString()
        AppTestSupport.frames(welcome, 500)
        assertEquals("Yoga at home", shownTitle())
        AppTestSupport.frames(welcome, 8_000)
        assertEquals("Programs", shownTitle())
        AppTestSupport.frames(welcome, 16_000)
        assertEquals("Yoga at home", shownTitle())

        welcome.findViewById<Button>(R.id.btn_register).performClick()
        assertTrue(AppTestSupport.follow(welcome, 10) { it is QAPersonalisedOnboardingActivity } is QAPersonalisedOnboardingActivity)
    }

    /** Job 3: a bad address and a short password keep the button off; the right ones open Home. */
    @Test
    fun job3_logInWithEmailAndPassword() {
        val login = openLogin()
        type(login, R.id.emailTextInput, "ben@example")
        type(login, R.id.passwordTextInput, "ben")
        assertFalse(login.findViewById<Button>(R.id.loginButton).isEnabled)
        type(login, R.id.emailTextInput, "ben@example.com")
        type(login, R.id.passwordTextInput, "ben-pass-1")
        login.findViewById<Button>(R.id.loginButton).performClick()

        val main = AppTestSupport.follow(login, 30) { it is MainActivity && "Hello Ben!" in AppTestSupport.texts(it.window.decorView) }
        assertTrue("Hello Ben!" in AppTestSupport.texts(main.window.decorView))
        assertEquals("ben@example.com", session.sessionData?.email)
    }

    /** Job 3's error path: a wrong password shows the server's message, resets the session and stays on the form. */
    @Test
    fun job3_wrongPasswordIsRefused() {
        val login = openLogin()
        type(login, R.id.emailTextInput, "ben@example.com")
        type(login, R.id.passwordTextInput, "wrong-pass")
        login.findViewById<Button>(R.id.loginButton).performClick()
        val refused = "E-mail address or password is wrong."
        assertTrue(AppTestSupport.await(20) { ShadowToast.getTextOfLatestToast() == refused })
        assertNull(session.authenticationData?.accessToken)
        assertTrue(login.findViewById<Button>(R.id.loginButton).isEnabled)
    }

    /** Job 6: the valid address is carried over; the backend issues a reset token and the form gives way to the success text. */
    @Test
    fun job6_resetLostPassword() {
        val login = openLogin()
        type(login, R.id.emailTextInput, "anna@example.com")
        login.findViewById<TextView>(R.id.lostPasswordButton).performClick()
        AppTestSupport.idle(500)
        val email = login.findViewById<TextView>(R.id.emailTextInput)
        assertEquals("anna@example.com", email.text.toString())
        type(login, R.id.emailTextInput, "anna@")
        assertFalse(login.findViewById<Button>(R.id.resetButton).isEnabled)
        type(login, R.id.emailTextInput, "anna@example.com")
        login.findViewById<Button>(R.id.resetButton).performClick()

        val success = login.getString(R.string.onboarding_lost_password_title_success)
        assertTrue(AppTestSupport.await(10) { login.findViewById<TextView>(R.id.title).text.toString() == success })
        assertTrue(backend.passwordResetToken("anna@example.com") != null)
    }

    private fun startWelcome(): Activity =
        AppTestSupport.startApp { it is WelcomeIntroActivity }.also { assertTrue(it is WelcomeIntroActivity) }

    private fun openLogin(): Activity {
        val welcome = startWelcome()
        welcome.findViewById<TextView>(R.id.tv_login).performClick()
        return AppTestSupport.follow(welcome, 10) { it is LoginActivity }.also { assertTrue(it is LoginActivity) }
    }

    private fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<TextView>(id).apply { requestFocus(); setText(text) }
    }
}
