package de.alvenor.videoapp.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginClient
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.FirebaseMessaging
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.AppTestSupport
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.services.firestore.IFirestoreService
import de.alvenor.videoapp.onboarding.presentation.view.common.widgets.SlidesViewPager
import de.alvenor.videoapp.onboarding.presentation.view.login.LoginActivity
import de.alvenor.videoapp.onboarding.presentation.view.questions.QAPersonalisedOnboardingActivity
import de.alvenor.videoapp.onboarding.presentation.view.welcome.WelcomeIntroActivity
import de.alvenor.videoapp.auth.vo.SessionVo
import de.alvenor.videoapp.global.helper.PersistentDataUtil
import de.alvenor.videoapp.offline.OfflineFragment
import de.alvenor.videoapp.pushNotifications.NotificationConstants
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Sign-in and session: each job from the app's start, through its real screens, against the backend stand-in. */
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
        // the teal label stands on the outline's own fill: no tint paints the button in the label's colour
        assertNull(welcome.findViewById<Button>(R.id.btn_register).backgroundTintList)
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

        followToHome(login, "Ben")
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
        assertTrue(AppTestSupport.await(10) { login.findViewById<Button>(R.id.resetButton) != null })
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

    /** Job 4: the login button starts the Facebook SDK's login; its success with Anna's token opens her Home. */
    @Test
    fun job4_logInWithFacebook() {
        val login = openLogin()
        facebookLogin(login, "fb-test-token-anna", "fb-1001")
        followToHome(login, "Anna", 40)
        assertEquals("anna@example.com", session.sessionData?.email)
    }

    /** Job 5: a Facebook login no account has yet switches the form to linking; Ben's login links it and opens Home. */
    @Test
    fun job5_linkFacebookToEmailAccount() {
        val login = openLogin()
        facebookLogin(login, "fb-test-token-clara", "fb-2002")
        val linkTitle = login.getString(R.string.onboarding_login_facebook_link_title)
        assertTrue(AppTestSupport.await(10) { login.findViewById<TextView>(R.id.title).text.toString() == linkTitle })
        type(login, R.id.emailTextInput, "ben@example.com")
        type(login, R.id.passwordTextInput, "ben-pass-1")
        login.findViewById<Button>(R.id.loginButton).performClick()

        followToHome(login, "Ben")
        assertEquals("fb-2002", backend.facebookId("ben@example.com"))
    }

    /** Job 14: the stored access token has expired; the start's first call is refused, the refresh token renews both tokens and Home opens. */
    @Test
    fun job14_silentSessionRenewal() {
        AppTestSupport.signIn("ben@example.com", "ben-pass-1")
        val expiredAccessToken = session.accessToken()
        val usedRefreshToken = session.refreshToken()
        backend.advanceClock(Duration.ofHours(3))

        followToHome(AppTestSupport.startApp { it is MainActivity }, "Ben")
        assertNotEquals(expiredAccessToken, session.accessToken())
        assertNotEquals(usedRefreshToken, session.refreshToken())
    }

    /** Job 16: Settings' Log out, confirmed, removes the device from the account, leaves the new-videos topic, clears the session and shows Welcome. A login in the same run registers the device with the new session's token, and the next logout removes it. */
    @Test
    fun job16_logOut() {
        val main = startHome()
        val topics = FirebaseMessaging.getInstance().testTopics()
        assertTrue(AppTestSupport.await(10) { backend.devices("ben@example.com").isNotEmpty() && NotificationConstants.TOPIC_VIDEOS_PUBLISHED in topics })
        val device = backend.devices("ben@example.com")
        fun logOut(main: Activity): Activity {
            main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_settings, 0)
            assertTrue(AppTestSupport.await(10) { findView<Button>(main, R.id.logoutButton) != null })
            findView<Button>(main, R.id.logoutButton)!!.performClick()
            ShadowDialog.getLatestDialog().findViewById<Button>(R.id.positiveButton).performClick()
            return AppTestSupport.follow(main, 20) { it is WelcomeIntroActivity }.also { assertTrue(it is WelcomeIntroActivity) }
        }

        val welcome = logOut(main)
        assertFalse(session.isAuthenticated())
        assertTrue(backend.devices("ben@example.com").isEmpty())
        assertFalse(NotificationConstants.TOPIC_VIDEOS_PUBLISHED in topics)

        welcome.findViewById<TextView>(R.id.tv_login).performClick()
        val login = AppTestSupport.follow(welcome, 10) { it is LoginActivity }
        type(login, R.id.emailTextInput, "ben@example.com")
        type(login, R.id.passwordTextInput, "ben-pass-1")
        login.findViewById<Button>(R.id.loginButton).performClick()
        val again = followToHome(login, "Ben")
        assertTrue(AppTestSupport.await(10) { backend.devices("ben@example.com") == device && NotificationConstants.TOPIC_VIDEOS_PUBLISHED in topics })
        logOut(again)
        assertTrue(backend.devices("ben@example.com").isEmpty())
    }

    /** Job 17: a pass bought elsewhere reaches the running app once the user's order document appears. */
    @Test
    fun job17_remoteOrderRefreshesPass() {
        startHome()
        assertFalse(session.hasValidPass())
        backend.grantPass("ben@example.com", Duration.ofDays(30))
        val order = KoinJavaComponent.get<IFirestoreService>(IFirestoreService::class.java).root
            .collection("user_order_listener").document(session.userId!!)
        order.setTestData(mapOf("id" to 1L))
        try {
            assertTrue(AppTestSupport.await(10) { session.hasValidPass() })
        } finally {
            order.setTestData(null)
        }
    }

    /** Job 15: without network the stored session starts offline (Home, no-connection banner, online-only items show the offline screen); the connection's return renews the session. */
    @Test
    fun job15_offlineMode() {
        startHome()
        AppTestSupport.network(false)
        val refreshToken = session.refreshToken()
        val noConnection = RuntimeEnvironment.getApplication().getString(R.string.no_connection)
        val main = AppTestSupport.startApp { it is MainActivity && noConnection in AppTestSupport.texts(it.window.decorView) }
        assertTrue(noConnection in AppTestSupport.texts(main.window.decorView))
        assertTrue(AppTestSupport.await(10) { "Hello Ben!" in AppTestSupport.texts(main.window.decorView) })
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_my_alvenor, 0)
        assertTrue(AppTestSupport.await(10) { top(main) is OfflineFragment })
        assertEquals(refreshToken, session.refreshToken())

        AppTestSupport.network(true)
        assertTrue(AppTestSupport.await(10) { top(main) !is OfflineFragment && session.refreshToken() != refreshToken })
        assertTrue(main.getString(R.string.connection_restored) in AppTestSupport.texts(main.window.decorView))
        AppTestSupport.idle(5000)
        assertFalse(noConnection in AppTestSupport.texts(main.window.decorView))
    }

    /** The offline window is a licence check and stays as written (2592000 against milliseconds): a sign-in 40 minutes ago still starts offline, one 50 minutes ago no longer does. */
    @Test
    fun offlineWindowEnds() {
        AppTestSupport.network(false)
        AppTestSupport.signIn("ben@example.com", "ben-pass-1")
        session.setSessionData(RuntimeEnvironment.getApplication(), SessionVo().apply { userId = "2"; email = "ben@example.com" })
        val prefs = KoinJavaComponent.get<PersistentDataUtil>(PersistentDataUtil::class.java)
        prefs.storeLongWithKey(System.currentTimeMillis() - Duration.ofMinutes(40).toMillis(), "ye_last_login_time")
        assertTrue(session.useOfflineMode())
        prefs.storeLongWithKey(System.currentTimeMillis() - Duration.ofMinutes(50).toMillis(), "ye_last_login_time")
        assertFalse(session.useOfflineMode())
    }

    private fun startHome(): Activity = followToHome(AppTestSupport.startApp("ben@example.com", "ben-pass-1") { it is MainActivity }, "Ben")

    /** Follows the app on to Home and checks that it greets [name]. */
    private fun followToHome(from: Activity, name: String, seconds: Long = 30): Activity =
        AppTestSupport.follow(from, seconds) { it is MainActivity && "Hello $name!" in AppTestSupport.texts(it.window.decorView) }
            .also { assertTrue("Hello $name!" in AppTestSupport.texts(it.window.decorView)) }

    /** A view of the activity or of any fragment it shows, dialogs included. */
    private fun top(activity: Activity) = (activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.main_display_content)

    private fun <T : View> findView(activity: Activity, id: Int): T? {
        fun search(fragments: FragmentManager): T? =
            fragments.fragments.firstNotNullOfOrNull { it.view?.findViewById<T>(id) ?: search(it.childFragmentManager) }
        return activity.findViewById(id) ?: search((activity as FragmentActivity).supportFragmentManager)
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

    companion object {
        /** Clicks the Facebook button and answers the SDK's login with the identity's token. */
        fun facebookLogin(login: Activity, token: String, facebookUserId: String) {
            login.findViewById<View>(R.id.loginWithFacebookButton).performClick()
            AppTestSupport.idle(300)
            answerFacebookLogin(login, token, facebookUserId)
        }

        /** Checks that the SDK's login activity was started for a result and answers it with a login of the identity's token. */
        fun answerFacebookLogin(activity: Activity, token: String, facebookUserId: String) {
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).nextStartedActivity // the SDK's login screen is answered below instead of shown
            assertEquals(FacebookActivity::class.java.name, started.intent.component?.className)
            assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), started.requestCode)
            @Suppress("DEPRECATION")
            val request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!
                .getParcelable<LoginClient.Request>("request")!!
            val accessToken = AccessToken(token, request.applicationId, facebookUserId, request.permissions, null, null, null, null, null, null)
            val result = LoginClient.Result.createTokenResult(request, accessToken)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        }
    }
}
