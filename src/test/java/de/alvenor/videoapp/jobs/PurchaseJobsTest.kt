package de.alvenor.videoapp.jobs

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.android.material.navigation.NavigationView
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.AppTestSupport
import de.alvenor.videoapp.AppTestSupport.dialogTexts
import de.alvenor.videoapp.AppTestSupport.find
import de.alvenor.videoapp.AppTestSupport.waitFor
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.MainActivity
import org.json.JSONObject
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.firestore.FirebaseFirestore
import de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.billing.SubscriptionOfferEligibilityManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale

/** Purchase and paywall: each job from the app's start, through its real screens, against the backend and billing stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PurchaseJobsTest {

    private val backend: BackendServer = AppTestSupport.startBackend()

    @After
    fun tearDown() {
        BillingClient.clearTestPurchases()
        backend.stop()
    }

    /** Job 64: without a pass the downloads entry shows the paywall; "subscribe" opens the purchase screen. */
    @Test
    fun job64_paywall() {
        val main = start("ben@example.com", "ben-pass-1")
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_downloads, 0)
        waitFor(main) { top(main).findViewById<View>(R.id.okButton) != null }
        assertTrue(AppTestSupport.texts(top(main)).containsAll(listOf("Unlock all videos", "Subscribe now")))
        top(main).findViewById<View>(R.id.okButton).performClick()
        waitFor(main) { top(main).findViewById<View>(R.id.buttonSubmit)?.isShown == true }
    }

    /** Job 65: from the subscription page the purchase screen lists three products; the chosen one goes to the store, and once paid the pass is shown. */
    @Test
    fun job65_buySubscription() {
        val main = openSettings("ben@example.com", "ben-pass-1")
        item(main, "Subscription")
        waitFor(main) { top(main).findViewById<View>(R.id.purchaseButton)?.isShown == true }
        assertTrue(AppTestSupport.texts(top(main)).containsAll(listOf("No subscription", "No access")))
        top(main).findViewById<View>(R.id.purchaseButton).performClick()
        waitFor(main) { top(main).findViewById<View>(R.id.item3)?.isShown == true }
        val screen = top(main)
        assertTrue(AppTestSupport.texts(screen).containsAll(listOf("12 months", "6 months", "1 month", "Continue with 12 months")))
        // the feature lines state each period's price for its period
        assertTrue(AppTestSupport.texts(screen).containsAll(listOf("€59.99 a year, cancel yearly", "€39.99 every 6 months", "€9.99 per month")))
        // each card names its product in a colour that stands out from the panel behind the name
        for (item in listOf(R.id.item1, R.id.item2, R.id.item3)) {
            val title = screen.findViewById<View>(item).findViewById<TextView>(R.id.textViewItemTitle)
            val panel = generateSequence(title.parent as View) { it.parent as? View }
                .firstNotNullOf { (it as? CardView)?.cardBackgroundColor?.defaultColor ?: (it.background as? ColorDrawable)?.color }
            assertTrue(title.isShown && title.text.isNotBlank())
            assertTrue("${title.text}: contrast to its panel", ColorUtils.calculateContrast(title.currentTextColor, panel) >= 3.0)
        }
        screen.findViewById<View>(R.id.item2).findViewById<View>(R.id.constraintLayoutItemContainer).performClick()
        assertEquals("Continue with 6 months", screen.findViewById<TextView>(R.id.textViewSubmitTitle).text.toString())
        screen.findViewById<View>(R.id.buttonSubmit).performClick()
        AppTestSupport.idle(500)
        // the store's sheet is open: only the test's own calls make the payment and its verification
        val bought = BillingClient.addTestPurchase("de.alvenor.pass.6m")
        backend.verifyPlayPurchase(bought.purchaseToken)
        resume(main)
        waitFor(main) { session.hasValidPass() }
        val until = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(session.sessionData!!.passExpiresAt!!)
        waitFor(main) { ShadowToast.showedToast("Thank you! Your subscription runs until $until.") && top(main).findViewById<View>(R.id.buttonSubmit) == null }
        assertEquals("Halbjahrespass", get("api/v2/user").getJSONObject("user").getString("pass_name"))
    }

    /** Job 66: a store purchase the backend can't verify gives no pass; once verified, the next resume posts it, the pass comes and the purchase is acknowledged. */
    @Test
    fun job66_verifyAndAcknowledgePurchase() {
        val bought = BillingClient.addTestPurchase("de.alvenor.pass.1m")
        val main = start("ben@example.com", "ben-pass-1")
        AppTestSupport.idle(2000)
        assertFalse(session.hasValidPass())
        assertFalse(bought.isAcknowledged)
        backend.verifyPlayPurchase(bought.purchaseToken)
        resume(main)
        waitFor(main) { session.hasValidPass() && bought.isAcknowledged }
        val user = get("api/v2/user").getJSONObject("user")
        assertEquals("google", user.getString("pass_payment_channel"))
        assertEquals("Monatspass", user.getString("pass_name"))
    }

    /** Job 67: the store offers an intro price and no free trial: the manager says so and the purchase screen shows no trial button. */
    @Test
    fun job67_offerEligibility() {
        val main = start("ben@example.com", "ben-pass-1")
        val eligibility = KoinJavaComponent.get<ISubscriptionOfferEligibilityManager>(ISubscriptionOfferEligibilityManager::class.java) as SubscriptionOfferEligibilityManager
        waitFor(main) { eligibility.isInitialisedFlow.value }
        assertTrue(eligibility.isEligibleForIntroPriceOffer)
        assertFalse(eligibility.isEligibleForTrialOffer)
        assertEquals(0, eligibility.offerDurationInDays)
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_downloads, 0)
        waitFor(main) { top(main).findViewById<View>(R.id.okButton) != null }
        top(main).findViewById<View>(R.id.okButton).performClick()
        waitFor(main) { top(main).findViewById<View>(R.id.item3)?.isShown == true }
        val texts = AppTestSupport.texts(top(main))
        assertTrue(texts.containsAll(listOf("€39.99 instead of €59.99", "Continue")))
        assertTrue(texts.none { "trial" in it.lowercase() })
    }

    /** Job 68: the Android free-usage offer with the highest id is stored after the start and gives the paywall its texts. */
    @Test
    fun job68_freeUsageGrant() {
        val offers = FirebaseFirestore.getInstance().collection("production").document("app/catalogue/en").collection("free_usage_offers")
        val seeded = mapOf("1" to mapOf("id" to 1L, "android" to true, "usage_grant_length" to 7L, "usage_grant_unit" to "days"),
            "2" to mapOf("id" to 2L, "android" to true, "usage_grant_length" to 14L, "usage_grant_unit" to "days"),
            "3" to mapOf("id" to 3L, "android" to false, "usage_grant_length" to 30L, "usage_grant_unit" to "days"))
        seeded.forEach { (id, fields) -> offers.document(id).setTestData(fields) }
        try {
            val main = start("ben@example.com", "ben-pass-1")
            val prefs = main.getSharedPreferences(main.getString(R.string.settingsName), Context.MODE_PRIVATE)
            waitFor(main) { prefs.getInt("usage_grant_length", 0) == 14 }
            assertEquals("days", prefs.getString("usage_grant_unit", null))
            main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_downloads, 0)
            waitFor(main) { "Unlock all videos" in AppTestSupport.texts(top(main)) }
        } finally {
            seeded.keys.forEach { offers.document(it).setTestData(null) }
        }
    }

    // ---- rules the jobs rest on ----

    /** Paywall branch: a lapsed pass bought on the website (a channel other than Google) gets the support dialog instead of the paywall. */
    @Test
    fun lapsedWebPassGetsSupportInsteadOfPaywall() {
        backend.grantPass("ben@example.com", Duration.ofDays(-1))
        val main = start("ben@example.com", "ben-pass-1")
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_downloads, 0)
        waitFor(main) { top(main).findViewById<View>(R.id.supportButton) != null }
        top(main).findViewById<View>(R.id.supportButton).performClick()
        assertTrue(shadowOf(main).nextStartedActivity.dataString!!.startsWith("https://www.alvenor.de/en/support?platform="))
    }

    /** Purchase error path: a payment the backend can't verify gives no pass and an alert with the backend's reason. */
    @Test
    fun unverifiedPurchaseShowsReason() {
        val main = start("ben@example.com", "ben-pass-1")
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_downloads, 0)
        waitFor(main) { top(main).findViewById<View>(R.id.okButton) != null }
        top(main).findViewById<View>(R.id.okButton).performClick()
        waitFor(main) { top(main).findViewById<View>(R.id.item3)?.isShown == true }
        top(main).findViewById<View>(R.id.buttonSubmit).performClick()
        BillingClient.addTestPurchase("de.alvenor.pass.12m")
        resume(main)
        waitFor(main) { dialogTexts().any { it.startsWith("The purchase could not be completed (422: The purchase could not be verified.)") } }
        assertFalse(session.hasValidPass())
    }

    /** Pauses and resumes the activity, as when the user comes back from the store's purchase sheet. */
    private fun resume(main: Activity) {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.runOnMainSync { instrumentation.callActivityOnPause(main); instrumentation.callActivityOnResume(main) }
        AppTestSupport.idle(500)
    }

    // ---- helpers ----

    private val session get() = KoinJavaComponent.get<ISessionModel>(ISessionModel::class.java)

    private fun start(account: String, password: String): Activity = AppTestSupport.startApp(account, password, 40) {
        it is MainActivity && AppTestSupport.texts(it.window.decorView).any { t -> t.startsWith("Hello ") }
    }.also { assertTrue(it is MainActivity) }

    private fun openSettings(account: String, password: String): Activity = start(account, password).also { main ->
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        waitFor(main) { "My account" in AppTestSupport.texts(top(main)) }
    }

    /** The window on top: the last dialog still showing, else the activity's. */
    private fun top(main: Activity): View =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView ?: main.window.decorView

    /** Clicks the settings row with [title], scrolling the list down to it. */
    private fun item(main: Activity, title: String) {
        for (dy in listOf(300, 300, 300, 300, -300, -300, -300, -300, -300, -300, -300, -300)) {
            if (find(top(main), title) != null) return click(top(main), title)
            visibleRecycler(top(main))?.scrollBy(0, dy)
            AppTestSupport.idle(200)
        }
        click(top(main), title)
    }

    private fun visibleRecycler(view: View): RecyclerView? {
        if (view.visibility != View.VISIBLE) return null
        if (view is RecyclerView) return view
        if (view is ViewGroup) for (i in view.childCount - 1 downTo 0) visibleRecycler(view.getChildAt(i))?.let { return it }
        return null
    }

    /** Clicks the nearest clickable view holding the visible text. */
    private fun click(root: View, text: String) {
        press(root, text)
        AppTestSupport.idle(300)
    }

    private fun press(root: View, text: String) {
        var view: View? = find(root, text) ?: error("no '$text' in ${AppTestSupport.texts(root)}")
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
    }

    /** A GET of the backend with the app's current access token. */
    private fun get(path: String): JSONObject {
        val connection = URL("${backend.baseUrl()}/$path").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer " + session.authenticationData!!.accessToken)
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }
}
