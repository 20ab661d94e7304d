/*
 * Runs the settings, profile and account jobs end to end under Robolectric against a backend
 * server started for each test. Each test signs in, reaches its screen through the drawer and the
 * settings list, acts on views or dialogs, and then checks texts, toasts, started intents, shared
 * preferences or the backend's own state over HTTP. Navigation builds in layers, start then
 * openSettings then openProfile, and each layer waits for its screen's text before returning. All
 * lookups, clicks and scrolls go through top, which prefers the last showing dialog over the
 * activity, so they act on whatever screen is in front.
 */
package de.alvenor.videoapp.jobs

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging
import de.alvenor.videoapp.onboarding.presentation.view.welcome.WelcomeIntroActivity
import de.telbenor.helpers.AppHelper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import com.google.android.material.navigation.NavigationView
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.AppTestSupport
import de.alvenor.videoapp.AppTestSupport.dialogTexts
import de.alvenor.videoapp.AppTestSupport.find
import de.alvenor.videoapp.AppTestSupport.waitFor
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.pushNotifications.NotificationConstants
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** Settings, profile and account: each job from the app's start, through its real screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own server and
     * starts without accounts or passes granted elsewhere.
     */
    private val backend: BackendServer = AppTestSupport.startBackend()

    /**
     * Stops the server after each test, pairing with the start in the field initializer.
     */
    @After
    fun tearDown() = backend.stop()

    /** Job 54: the overview lists its sections; version shows a toast, privacy opens its sub-page, log out asks first. */
    @Test
    fun job54_settingsOverview() {
        val main = openSettings("ben@example.com", "ben-pass-1")
        // containsAll only needs the section headings to be present, in any order.
        assertTrue(AppTestSupport.texts(top(main)).containsAll(listOf("My account", "Personal data", "Subscription", "AlveNor", "Notifications")))
        item(main, "Version")
        // The expected text is computed from AppHelper.getAppVersion at run time, so the test pins
        // no version number.
        waitFor(main) { ShadowToast.getTextOfLatestToast() == "Version " + AppHelper.getAppVersion(main) }
        item(main, "Privacy")
        waitFor(main) { AppTestSupport.texts(top(main)).containsAll(listOf("Privacy policy", "Tracking")) }
        // back acts on the showing dialog, which returns to the overview before the next row is
        // searched.
        back(main)
        item(main, "Log out")
        // Only the confirmation message is checked; the dialog stays open for the Cancel click.
        assertTrue(main.getString(R.string.settings_logout_alert_message) in dialogTexts())
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Cancel")
        // Cancelling must leave the session signed in.
        assertTrue(session.isAuthenticated())
    }

    /** Job 55: personal data shows the account; an invalid name and birth year are refused, name, gender and year are saved. */
    @Test
    fun job55_editProfileData() {
        val main = openProfile("anna@example.com", "anna-pass-1")
        assertTrue(AppTestSupport.texts(top(main)).containsAll(listOf("Anna", "Berger", "anna@example.com")))
        top(main).findViewById<View>(R.id.firstNameBg).performClick()
        // The idle lets the edit dialog show before getLatestDialog reads it.
        AppTestSupport.idle(300)
        var dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_input1).setText("Anna3")
        dialog.findViewById<View>(R.id.button).performClick()
        // The error is checked right after the click with no wait, so the name check must set it
        // synchronously.
        assertEquals(main.getString(R.string.error_signup_validation_invalid_name_message), dialog.findViewById<TextInputLayout>(R.id.til_input1).error)
        // Closing and reopening gives a fresh dialog, so the valid entry starts without the
        // earlier error.
        dialog.findViewById<View>(R.id.close_button).performClick()
        top(main).findViewById<View>(R.id.firstNameBg).performClick()
        AppTestSupport.idle(300)
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_input1).setText("Anna-Lena")
        dialog.findViewById<View>(R.id.button).performClick()
        waitFor(main) { !dialog.isShowing }
        waitFor(main) { "Anna-Lena" in AppTestSupport.texts(top(main)) }
        // The saved message must appear on the same screen as the new name.
        assertTrue(main.getString(R.string.list_selection_changes_saved_message) in AppTestSupport.texts(top(main)))

        top(main).findViewById<View>(R.id.genderBg).performClick()
        AppTestSupport.idle(300)
        dialog = ShadowDialog.getLatestDialog()
        // The backend check further down expects this choice to be stored as neutral.
        dialog.findViewById<RadioButton>(R.id.rb_3).performClick()
        dialog.findViewById<View>(R.id.button).performClick()
        waitFor(main) { !dialog.isShowing }

        top(main).findViewById<View>(R.id.birthDateBg).performClick()
        AppTestSupport.idle(300)
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_input).setText("1850")
        dialog.findViewById<View>(R.id.button).performClick()
        AppTestSupport.idle(300)
        // 1850 is refused, which shows only as the dialog staying open after the click and idle.
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.et_input).setText("1990")
        dialog.findViewById<View>(R.id.button).performClick()
        waitFor(main) { !dialog.isShowing }

        // Reads the user from the backend with the app's own token, so the checks prove the edits
        // were sent and not only displayed.
        val user = get("api/v2/user").getJSONObject("user")
        assertEquals("Anna-Lena", user.getString("firstname"))
        assertEquals("neutral", user.getString("gender"))
        // startsWith is used because the stored birthday may carry more than the year that was
        // typed.
        assertTrue(user.getString("birthday").startsWith("1990"))
    }

    /** Job 56: the password dialog refuses a short new password, then changes it; the new one logs in. */
    @Test
    fun job56_changePassword() {
        val main = openProfile("ben@example.com", "ben-pass-1")
        top(main).findViewById<View>(R.id.passwordBg).performClick()
        AppTestSupport.idle(300)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_input1).setText("ben-pass-1")
        dialog.findViewById<EditText>(R.id.et_input2).setText("abc")
        dialog.findViewById<EditText>(R.id.et_input3).setText("abc")
        dialog.findViewById<View>(R.id.button).performClick()
        // The three-character "abc" fails the length check, and the error lands on the
        // new-password field.
        assertEquals(main.getString(R.string.error_signup_validation_invalid_password_length_message), dialog.findViewById<TextInputLayout>(R.id.til_input2).error)
        dialog.findViewById<EditText>(R.id.et_input2).setText("ben-pass-2")
        dialog.findViewById<EditText>(R.id.et_input3).setText("ben-pass-2")
        dialog.findViewById<View>(R.id.button).performClick()
        waitFor(main) { !dialog.isShowing }
        // Grants go straight to the server: the new password must give 200 and the old one 400.
        assertEquals(200, passwordGrant("ben@example.com", "ben-pass-2"))
        assertEquals(400, passwordGrant("ben@example.com", "ben-pass-1"))
    }

    /** Job 57: deleting the account asks, mails a code, refuses a wrong code, then deletes and logs out to Welcome with a success dialog. */
    @Test
    fun job57_deleteAccount() {
        val main = openProfile("ben@example.com", "ben-pass-1")
        top(main).findViewById<View>(R.id.btn_account_deletion).performClick()
        AppTestSupport.idle(300)
        // The first dialog's confirm button starts the deletion, which makes the backend create a
        // code.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_okay1).performClick()
        // Waits for both the stored code and the code dialog (the one holding btn_okay) to be the
        // latest, so the next lines act on the right dialog.
        waitFor(main) { backend.deletionCode("ben@example.com") != null && ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_okay) != null }
        val codeDialog = ShadowDialog.getLatestDialog()
        // A fixed code that the following wait expects the app to reject.
        codeDialog.findViewById<EditText>(R.id.et_input).setText("000000")
        codeDialog.findViewById<View>(R.id.btn_okay).performClick()
        waitFor(main) { codeDialog.findViewById<TextInputLayout>(R.id.til_input).error == main.getString(R.string.account_deletion_code_error) }
        // The real code is read from the backend rather than from any mail.
        codeDialog.findViewById<EditText>(R.id.et_input).setText(backend.deletionCode("ben@example.com"))
        codeDialog.findViewById<View>(R.id.btn_okay).performClick()
        // Runs the app for up to 30 seconds until Welcome is in front with the success dialog.
        val welcome = AppTestSupport.follow(main, 30) { it is WelcomeIntroActivity && "We have received your request." in dialogTexts() }
        assertTrue(welcome is WelcomeIntroActivity)
        assertTrue("We have received your request." in dialogTexts())
        // The old credentials are refused once the account is gone.
        assertEquals(400, passwordGrant("ben@example.com", "ben-pass-1"))
    }

    /** Job 58: with a website pass the subscription page shows its name, platform and renewal text, and no buy button. */
    @Test
    fun job58_yogaPass() {
        // Without a platform argument, the subscription page is expected to show the pass as
        // Website.
        backend.grantPass("ben@example.com", Duration.ofDays(30))
        val main = openSettings("ben@example.com", "ben-pass-1")
        item(main, "Subscription")
        waitFor(main) { "Test pass" in AppTestSupport.texts(top(main)) }
        val texts = AppTestSupport.texts(top(main))
        assertTrue(texts.contains("Website"))
        // Only the prefix and suffix are matched, because the date between them depends on the
        // clock.
        assertTrue(texts.any { it.startsWith("Valid until") && it.endsWith("renewed on the website") })
        // GONE rather than INVISIBLE, so the button takes no space.
        assertEquals(View.GONE, top(main).findViewById<View>(R.id.purchaseButton).visibility)
    }

    /** Job 59: the new-videos switch starts on; turning it off is stored, the device is registered again and leaves the new-videos topic; on again rejoins it. */
    @Test
    fun job59_pushNotificationSetting() {
        val main = openSettings("ben@example.com", "ben-pass-1")
        item(main, "Notifications")
        waitFor(main) { "New videos" in AppTestSupport.texts(top(main)) }
        val switch = top(main).findViewById<SwitchCompat>(R.id.switchCompat)
        assertTrue(switch.isChecked)
        // The topic set is fetched once and polled afterwards, so the waits rely on it reflecting
        // later subscribe and unsubscribe calls.
        val topics = FirebaseMessaging.getInstance().testTopics()
        waitFor(main) { NotificationConstants.TOPIC_VIDEOS_PUBLISHED in topics }
        switch.performClick()
        val prefs = main.getSharedPreferences(main.getString(R.string.settingsName), Context.MODE_PRIVATE)
        // The default of true treats a missing key as on, so the wait ends only once false has
        // been stored.
        waitFor(main) { !prefs.getBoolean("ye_settings_push_notification_enabled", true) }
        waitFor(main) { backend.devices("ben@example.com").isNotEmpty() }
        waitFor(main) { NotificationConstants.TOPIC_VIDEOS_PUBLISHED !in topics }
        switch.performClick()
        waitFor(main) { NotificationConstants.TOPIC_VIDEOS_PUBLISHED in topics }
    }

    /** Job 60: choosing German asks first, saves the locale and restarts the app with the German catalogue. */
    @Test
    fun job60_appLanguage() {
        val main = openSettings("ben@example.com", "ben-pass-1")
        item(main, "Language")
        waitFor(main) { "Deutsch" in AppTestSupport.texts(top(main)) }
        click(top(main), "Deutsch")
        // The idle lets the confirmation appear before its button is pressed.
        AppTestSupport.idle(500)
        // press is used instead of click because click would idle after pressing.
        press(top(main), "Change language") // the app restarts itself: only follow() may run it
        // it !== main requires a new MainActivity created by the restart, showing a German home
        // text.
        val restarted = AppTestSupport.follow(main, 40) { it is MainActivity && it !== main && "Sanfte Praxis" in AppTestSupport.texts(it.window.decorView) }
        assertTrue("Sanfte Praxis" in AppTestSupport.texts(restarted.window.decorView))
        // The chosen locale must also reach the backend.
        assertEquals("de", get("api/v2/user").getJSONObject("user").getString("locale"))
    }

    /** Job 61: terms, privacy policy and imprint load their English pages from the backend into the page view. */
    @Test
    fun job61_termsPrivacyImprint() {
        val main = openSettings("ben@example.com", "ben-pass-1")
        item(main, "Terms of use")
        // Comparing with true treats null, when no web view is found yet, as not loaded.
        waitFor(main) { page(main)?.contains("This is the test version of the terms.") == true }
        back(main)
        item(main, "Imprint")
        waitFor(main) { page(main)?.contains("Test operation, no real address.") == true }
        back(main)
        item(main, "Privacy")
        // The privacy policy sits inside the privacy sub-page, so item runs twice.
        item(main, "Privacy policy")
        waitFor(main) { page(main)?.contains("This test app stores only what it needs to run.") == true }
    }

    /** Job 62: tracking lists the editable consent categories; switching one sends the consent to the backend. */
    @Test
    fun job62_trackingConsent() {
        val main = openSettings("ben@example.com", "ben-pass-1")
        item(main, "Privacy")
        item(main, "Tracking")
        waitFor(main) { AppTestSupport.texts(top(main)).containsAll(listOf("Performance", "Functional", "Targeting")) }
        click(top(main), "Functional")
        // Clicking the category opens its detail view; the switch is looked up only once it
        // exists.
        waitFor(main) { top(main).findViewById<SwitchCompat>(R.id.switchCompat) != null }
        val switch = top(main).findViewById<SwitchCompat>(R.id.switchCompat)
        // Recording the current state lets the test work with either default.
        val before = switch.isChecked
        switch.performClick()
        // Using before as the default makes a missing key count as unchanged, so the wait ends
        // only when the backend holds the flipped value.
        waitFor(main) { get("api/v2/user").getJSONObject("user").getJSONObject("preferences").getJSONObject("gdpr").optBoolean("C0003", before) == !before }
    }

    /** Job 63: contact opens the support page with the app's details, rate opens the store page, FVV cancellation the web page. */
    @Test
    fun job63_contactRateCancellation() {
        val main = openSettings("ben@example.com", "ben-pass-1")
        item(main, "Contact")
        // nextStartedActivity takes each intent off the queue, so every check reads the one
        // started by the row just clicked; the contact URL is matched only up to its platform
        // parameter.
        assertTrue(shadowOf(main).nextStartedActivity.dataString!!.startsWith("https://www.alvenor.de/en/support?platform="))
        item(main, "Rate the app")
        assertEquals("https://play.google.com/store/apps/details?id=" + main.packageName, shadowOf(main).nextStartedActivity.dataString)
        item(main, "Cancel contract")
        assertEquals("https://www.alvenor.de/vertrag-kuendigen", shadowOf(main).nextStartedActivity.dataString)
    }

    // ---- rules the jobs rest on ----

    /** Account deletion branch: a Google subscriber is told to cancel in the Play Store first, whose subscriptions page the dialog opens. */
    @Test
    fun googleSubscriberIsSentToPlayStoreBeforeDeletion() {
        // The third argument marks the pass as bought through Google, which selects the Play Store
        // branch of the deletion dialog.
        backend.grantPass("ben@example.com", Duration.ofDays(30), "google")
        val main = openProfile("ben@example.com", "ben-pass-1")
        top(main).findViewById<View>(R.id.btn_account_deletion).performClick()
        AppTestSupport.idle(300)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.account_deletion_description_subscribed_google), dialog.findViewById<TextView>(R.id.tv_description).text.toString())
        // The confirm button used for deletion in job 57 is hidden on this branch.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btn_okay1).visibility)
        dialog.findViewById<View>(R.id.btn_cancel_subscription).performClick()
        assertTrue(shadowOf(main).nextStartedActivity.dataString!!.startsWith("https://play.google.com/store/account/subscriptions"))
        // No deletion code exists, so this branch never started a deletion.
        assertEquals(null, backend.deletionCode("ben@example.com"))
    }

    // ---- helpers ----

    private val session get() = KoinJavaComponent.get<ISessionModel>(ISessionModel::class.java)

    /**
     * Waits up to 40 for MainActivity to show a text starting with "Hello ", and the also-check
     * turns an activity of another type into a failure right here.
     */
    private fun start(account: String, password: String): Activity = AppTestSupport.startApp(account, password, 40) {
        it is MainActivity && AppTestSupport.texts(it.window.decorView).any { t -> t.startsWith("Hello ") }
    }.also { assertTrue(it is MainActivity) }

    /**
     * performIdentifierAction triggers the drawer's settings entry directly, without opening the
     * drawer.
     */
    private fun openSettings(account: String, password: String): Activity = start(account, password).also { main ->
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        waitFor(main) { "My account" in AppTestSupport.texts(top(main)) }
    }

    /**
     * Waits for both the first-name row and the account's address, so callers start only once the
     * profile data is on screen.
     */
    private fun openProfile(account: String, password: String): Activity = openSettings(account, password).also { main ->
        item(main, "Personal data")
        waitFor(main) { top(main).findViewById<View>(R.id.firstNameBg) != null && account in AppTestSupport.texts(top(main)) }
    }

    /** The window on top: the last dialog still showing, else the activity's. */
    private fun top(main: Activity): View =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView ?: main.window.decorView

    /** Clicks the settings row with [title], scrolling the list down to it. */
    private fun item(main: Activity, title: String) {
        // The list scrolls down by up to 1200 px and then back up by 2400 px, which passes the
        // starting point, so rows above it are reached as well.
        for (dy in listOf(300, 300, 300, 300, -300, -300, -300, -300, -300, -300, -300, -300)) {
            // The title is searched before each scroll, so a row already visible is clicked
            // without moving the list.
            if (find(top(main), title) != null) return click(top(main), title)
            // Scrolls only when a visible RecyclerView exists; otherwise the loop just idles.
            visibleRecycler(top(main))?.scrollBy(0, dy)
            AppTestSupport.idle(200)
        }
        // After all twelve tries the click is attempted once more, and press then fails with the
        // list of visible texts.
        click(top(main), title)
    }

    private fun visibleRecycler(view: View): RecyclerView? {
        if (view.visibility != View.VISIBLE) return null
        if (view is RecyclerView) return view
        // Children are searched from last to first, so the view drawn in front wins; hidden
        // subtrees were already skipped above.
        if (view is ViewGroup) for (i in view.childCount - 1 downTo 0) visibleRecycler(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun back(main: Activity) {
        // last throws when no dialog is showing, so back works only while the current page is a
        // dialog; the idle lets it close.
        ShadowDialog.getShownDialogs().last { it.isShowing }.onBackPressed()
        AppTestSupport.idle(500)
    }

    /** The HTML last loaded into the visible page view, if any. */
    private fun page(main: Activity): String? {
        // Depth-first search returning the first WebView in child order.
        fun web(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) } }
        // The shadow records only loadDataWithBaseURL, so a page loaded by any other call yields
        // null here.
        return web(top(main))?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }
    }

    /** The status of a password grant at the backend. */
    private fun passwordGrant(email: String, password: String): Int {
        // The email and password are inserted into the query string as they are, without URL
        // encoding.
        val connection = URL("${backend.baseUrl()}/oauth/token?grant_type=password&username=$email&password=$password").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // Reading responseCode sends the request and returns 4xx statuses without throwing.
        return connection.responseCode
    }

    /** Clicks the nearest clickable view holding the visible text. */
    private fun click(root: View, text: String) {
        press(root, text)
        // The idle lets the app react to the click before the caller looks again.
        AppTestSupport.idle(300)
    }

    private fun press(root: View, text: String) {
        // The error message lists the root's texts, which shows what was on screen when the text
        // was missing.
        var view: View? = find(root, text) ?: error("no '$text' in ${AppTestSupport.texts(root)}")
        // Climbs the parents until one is clickable, since a text usually sits in a plain TextView
        // inside a clickable row.
        while (view != null && !view.isClickable) view = view.parent as? View
        // If no ancestor is clickable, view is null and the !! throws.
        view!!.performClick()
    }

    /** A GET of the backend with the app's current access token. */
    private fun get(path: String): JSONObject {
        val connection = URL("${backend.baseUrl()}/$path").openConnection() as HttpURLConnection
        // The token is read at call time, so this fails once the session is signed out.
        connection.setRequestProperty("Authorization", "Bearer " + session.authenticationData!!.accessToken)
        // For error statuses inputStream throws an IOException, so get fails instead of returning
        // a body.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }
}
