package de.alvenor.videoapp.jobs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.AppTestSupport
import de.alvenor.videoapp.AppTestSupport.find
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.OnboardingActivity
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.tracking.GdprConsentManager
import de.alvenor.videoapp.global.searchFilters.fragment.FilterMainFragment
import de.alvenor.videoapp.programs.ProgramDetailFragment
import de.alvenor.videoapp.onboarding.presentation.view.login.LoginActivity
import de.alvenor.videoapp.onboarding.presentation.view.welcome.WelcomeIntroActivity
import de.alvenor.videoapp.pushNotifications.LeanplumMessagingService
import de.alvenor.videoapp.pushNotifications.MixpanelMessagingService
import de.alvenor.videoapp.pushNotifications.NotificationConstants
import de.alvenor.videoapp.userLists.views.fragment.UserListsFragment
import de.alvenor.videoapp.video.bottomsheets.VideoDetailsBottomSheetFragment
import org.junit.After
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.net.HttpURLConnection
import java.net.URL

/** Push, tracking and deep links: each job from the app's start, through its real screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PushLinksJobsTest {

    private val backend: BackendServer = AppTestSupport.startBackend()

    @After
    fun tearDown() = backend.stop()

    /** Job 69: the start registers the installation's push token under the app's scope for the signed-in user only and subscribes the new-videos topic. */
    @Test
    fun job69_deviceRegistrationForPush() {
        // The returned activity is unused; only the push registration that the start triggers
        // matters here.
        startBen()
        // The expected device id is the installation token behind the app's scope prefix.
        val token = "android.app.alvenor.de:" + FirebaseInstallations.getInstance().getToken(false).result.token
        // Registration happens asynchronously after the start, so this polls. Comparing with a
        // one-element list also proves Ben has exactly this one device.
        assertTrue(AppTestSupport.await(10) { backend.devices("ben@example.com") == listOf(token) })
        // Anna never signed in here, so any device under her account would mean the token went to
        // the wrong user.
        assertEquals(emptyList<String>(), backend.devices("anna@example.com"))
        assertTrue(AppTestSupport.await(10) { NotificationConstants.TOPIC_VIDEOS_PUBLISHED in FirebaseMessaging.getInstance().testTopics() })
    }

    /** Job 70: a Mixpanel push shows a notification with the app's default icon; its tap routes the push's link into the app. With the app in the background, a Leanplum push's tap (a broadcast to Leanplum's receiver) opens the app on the push's video. */
    @Test
    fun job70_pushMessageServices() {
        val main = startBen()
        val push = RemoteMessage.Builder("alvenor@fcm.googleapis.com").addData("mp_message", "New: Lunchtime vinyasa")
            .addData("mp_title", "AlveNor").addData("mp_campaign_id", "7").addData("mp_message_id", "70").addData("mp", "{}")
            .addData("mp_ontap", "{\"type\":\"deeplink\",\"uri\":\"alvenor://filters\"}").build()
        // Calls onMessageReceived directly on a created service instance, skipping delivery
        // through Firebase Messaging.
        Robolectric.buildService(MixpanelMessagingService::class.java).create().get().onMessageReceived(push)
        val notifications = shadowOf(main.getSystemService(NotificationManager::class.java))
        assertTrue(AppTestSupport.await(5) { notifications.allNotifications.isNotEmpty() })
        // single() also fails if the push posted more than one notification.
        val notification = notifications.allNotifications.single()
        assertEquals("New: Lunchtime vinyasa", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.ic_notification_icon, notification.smallIcon.resId)

        // savedIntent is the intent that tapping the notification would fire.
        val tap = shadowOf(notification.contentIntent).savedIntent
        // Launches whichever activity the manifest resolves for the tap intent, as the system
        // would. That activity's next started intent is then handed to open.
        val route = AppTestSupport.launch(Class.forName(main.packageManager.resolveActivity(tap, 0)!!.activityInfo.name).asSubclass(Activity::class.java), tap)
        val filters = open(main, shadowOf(route).nextStartedActivity) { top(it) is FilterMainFragment }

        AppTestSupport.leave(filters)
        // lp_message is the shown text, lp_channel describes the notification channel as JSON, and
        // item_type/item_id name video 101, whose sheet must open.
        val leanplum = RemoteMessage.Builder("alvenor@fcm.googleapis.com").addData("lp_message", "New: Gentle morning flow")
            .addData("_lpm", "7001").addData("lp_channel", "{\"id\":\"videos\",\"name\":\"New videos\",\"importance\":3}")
            .addData("item_type", "video").addData("item_id", "101").build()
        Robolectric.buildService(LeanplumMessagingService::class.java).create().get().onMessageReceived(leanplum)
        // The Mixpanel notification is still posted, so single() no longer works and notifications
        // are picked out by their text.
        fun shown(text: String) = notifications.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() == text }
        assertTrue(AppTestSupport.await(5) { shown("New: Gentle morning flow") != null })
        // send() fires the content intent; the activity it leads to is read from the
        // started-activity queue below.
        shown("New: Gentle morning flow")!!.contentIntent.send()
        assertTrue(AppTestSupport.await(5) { shadowOf(filters).peekNextStartedActivity() != null })
        val opened = shadowOf(filters).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, opened.component?.className)
        // Holds when some VideoDetailsBottomSheetFragment's view shows the video's title.
        val sheet = { it: Activity -> (it as FragmentActivity).supportFragmentManager.fragments.any { f -> f is VideoDetailsBottomSheetFragment && f.view?.let { v -> "Gentle morning flow" in AppTestSupport.texts(v) } == true } }
        // follow can return an activity where the condition never held, so the result is checked
        // again here.
        assertTrue(sheet(AppTestSupport.follow(AppTestSupport.launch(OnboardingActivity::class.java, opened), 40) { sheet(it) }))
    }

    /** Job 71: without communication consent the app's events are held back; granting Targeting (C0004) in Settings reaches the backend and gives the trackers consent. */
    @Test
    fun job71_consentAndAnalyticsPlumbing() {
        val main = startBen()
        val consent = KoinJavaComponent.get<GdprConsentManager>(GdprConsentManager::class.java)
        // Precondition: a fresh sign-in has no Communication consent, so the grant below is what
        // changes it.
        assertFalse(consent.hasConsent(Constants.GdprType.Communication))
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        // Each row opens the next page, so the order Privacy, Tracking, Targeting matters.
        settingsItem("Privacy")
        settingsItem("Tracking")
        settingsItem("Targeting")
        // The settings pages are dialogs, and the toggle appears only after the Targeting page is
        // shown.
        assertTrue(AppTestSupport.await(10) { settings()?.findViewById<SwitchCompat>(R.id.switchCompat)?.isShown == true })
        settings()!!.findViewById<SwitchCompat>(R.id.switchCompat).performClick()
        assertTrue(AppTestSupport.await(10) { consent.hasConsent(Constants.GdprType.Communication) })
        // Reads the stored user back from the backend, proving the toggle reached it and not only
        // local state.
        assertTrue(user().getJSONObject("preferences").getJSONObject("gdpr").getBoolean("C0004"))
    }

    /** Job 71: the Leanplum event in a login's answer (Anna's, by Facebook) reaches the Leanplum tracker once her consent is applied. */
    @Test
    fun job71_loginEventReachesLeanplum() {
        // Starts signed out and waits for the welcome screen, so the login below is the one that
        // produces the event.
        val welcome = AppTestSupport.startApp { it is WelcomeIntroActivity }
        welcome.findViewById<View>(R.id.tv_login).performClick()
        SignInJobsTest.facebookLogin(AppTestSupport.follow(welcome, 10) { it is LoginActivity }, "fb-test-token-anna", "fb-1001")
        assertTrue(AppTestSupport.await(20) {
            // Compares the whole log line, so any change to the event name, parameter order or
            // values fails this check.
            ShadowLog.getLogsForTag("YeTracking").any { it.msg == "LeanPlumTracker:: name: BE User logged in, params: {application=YOUR_OAUTH_CLIENT_ID, login_type=facebook, user_id=1}" }
        })
    }

    /** Job 72: links of each form open their screen in the running app: a host link, a shared web path, a notification's item extras; an unknown type stays on Home. */
    @Test
    fun job72_deepLinks() {
        // Each open starts from the activity the previous link reached, so main is reassigned
        // every time.
        var main = startBen()
        main = open(main, Intent(Intent.ACTION_VIEW, Uri.parse("alvenor://filters"))) { top(it) is FilterMainFragment }
        main = open(main, Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18765/meine-listen"))) { top(it) is UserListsFragment }
        // An explicit intent with item extras, the form a notification's tap carries.
        main = open(main, Intent(main, OnboardingActivity::class.java).putExtra("item_type", "program").putExtra("item_id", "41")) {
            top(it) is ProgramDetailFragment && "A strong back in 3 days" in AppTestSupport.texts(it.window.decorView)
        }
        // a link of a type the app doesn't know leaves the user on Home
        main = open(main, Intent(Intent.ACTION_VIEW, Uri.parse("alvenor://deeplink?item_type=podcast&item_id=1"))) { it is MainActivity && "Hello Ben!" in AppTestSupport.texts(it.window.decorView) }
        // Gives a late navigation time to happen, so the check below proves the user stayed on
        // Home. The failure message names the top fragment's class.
        AppTestSupport.idle(2000)
        assertTrue(top(main)!!.javaClass.simpleName, "Hello Ben!" in AppTestSupport.texts(main.window.decorView))
    }

    private fun startBen(): FragmentActivity {
        val main = AppTestSupport.startApp("ben@example.com", "ben-pass-1", 60) {
            it is MainActivity && "Hello Ben!" in AppTestSupport.texts(it.window.decorView)
        }
        assertTrue(main is MainActivity)
        // Lets work that runs after the greeting appears settle before the test goes on.
        AppTestSupport.idle(1500)
        return main as FragmentActivity
    }

    /** Another app hands the link to the system, which starts the activity the manifest names for it; followed until [shown] holds. */
    private fun open(from: FragmentActivity, link: Intent, shown: (FragmentActivity) -> Boolean): FragmentActivity {
        // Resolves the link as the system would. Every link form here must land on
        // OnboardingActivity, which the next line asserts.
        val target = from.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        assertEquals(OnboardingActivity::class.java.name, target)
        // Pins the resolved class and adds NEW_TASK, as a launch from outside the app would.
        from.startActivity(link.setClassName(from, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Follows at most 40 steps until an activity other than from is a MainActivity meeting
        // shown.
        val next = AppTestSupport.follow(from, 40) { it !== from && it is MainActivity && shown(it as FragmentActivity) }
        // On failure the message shows the top fragment and the visible texts of the reached
        // screen.
        assertTrue("${(next as? FragmentActivity)?.let { top(it) }} ${AppTestSupport.texts(next.window.decorView)}", next !== from && shown(next as FragmentActivity))
        return next as FragmentActivity
    }

    /**
     * The settings pages are dialogs; returns the last one still showing, or null when none is.
     */
    private fun settings(): View? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView

    /** Clicks the row with [title] on the settings page, scrolling its list down to it. */
    private fun settingsItem(title: String) {
        assertTrue(title, AppTestSupport.await(10) {
            // Returns true once the title is found. Otherwise it scrolls rv_styles by 300, and `==
            // Unit && false` always yields false, so await keeps polling and scrolling. Without a
            // list, the null comparison is also false.
            settings()?.let { find(it, title) != null || it.findViewById<RecyclerView>(R.id.rv_styles)?.scrollBy(0, 300) == Unit && false } == true
        })
        var view: View? = find(settings()!!, title)
        // Climbs from the matched text to the nearest clickable ancestor, since rows take the
        // click and their labels often don't.
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        AppTestSupport.idle(500)
    }

    private fun user(): JSONObject {
        val connection = URL("${backend.baseUrl()}/api/v2/user").openConnection() as HttpURLConnection
        // Uses the app's current access token, so the backend answers for the signed-in user.
        connection.setRequestProperty("Authorization", "Bearer " + KoinJavaComponent.get<ISessionModel>(ISessionModel::class.java).authenticationData!!.accessToken)
        return JSONObject(connection.inputStream.bufferedReader().readText()).getJSONObject("user")
    }

    /**
     * Returns the fragment in the main content container, or null when it holds none.
     */
    private fun top(main: FragmentActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.main_display_content)
}
