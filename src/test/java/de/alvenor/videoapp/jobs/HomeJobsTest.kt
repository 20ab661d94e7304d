package de.alvenor.videoapp.jobs

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.google.android.material.navigation.NavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.AppTestSupport
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.vo.OAuthDataVo
import de.alvenor.videoapp.downloads.DownloadsFragment
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.helper.PersistentDataUtil
import de.alvenor.videoapp.global.searchFilters.fragment.ResultFragment
import de.alvenor.videoapp.home.HomeFragment
import de.alvenor.videoapp.home.HomeVideosCategoriesVerticalFragment
import de.alvenor.videoapp.home.dialogs.RecentNewsDialogFragment
import de.alvenor.videoapp.home.dialogs.RecentTeachersDialogFragment
import de.alvenor.videoapp.home.dialogs.RecentVideosDialogFragment
import de.alvenor.videoapp.home.models.FirestoreRecentVideosModel
import de.alvenor.videoapp.home.views.RecentItemView
import de.alvenor.videoapp.home.views.RecentNewsItemView
import de.alvenor.videoapp.myAlvenor.MyAlveNorFragment
import de.alvenor.videoapp.offline.OfflineFragment
import de.alvenor.videoapp.purchase.PaywallDialogFragment
import de.alvenor.videoapp.purchase.SubscriptionPurchaseDialogFragment
import de.alvenor.videoapp.settings.view.fragments.SettingsDialogFragment
import de.alvenor.videoapp.userLists.views.fragment.UserListDetailsFragment
import de.alvenor.videoapp.video.bottomsheets.VideoDetailsBottomSheetFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Home: each job from the app's start, through its real screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {

    private val backend: BackendServer = AppTestSupport.startBackend()

    private val session get() = KoinJavaComponent.get<ISessionModel>(ISessionModel::class.java)
    private val startSession = session

    // Kotlin objects (PushNotificationsModel) keep the Koin services of the graph they first met, and the German
    // user's restart builds a new graph: emptied sessions keep their stale calls from logging out the next test's user.
    @After
    fun tearDown() {
        BillingClient.offerTestFreeTrial(null)
        BillingClient.clearTestPurchases()
        listOf("trial_banner_visible", "purchase_prompt_banner_visible").forEach { FirebaseRemoteConfig.setTestValue(it, null) }
        startSession.authenticationData = OAuthDataVo()
        session.authenticationData = OAuthDataVo()
        backend.stop()
    }

    /** Job 18: Home greets by first name and shows the new tiles, the category and program carousels; the videos title opens the categories. */
    @Test
    fun job18_homeScreen() {
        val main = startHome()
        val texts = AppTestSupport.texts(home(main).requireView())
        for (text in listOf("Hello Anna!", "My AlveNor", "New videos", "Teachers", "News", "Sanfte Praxis", "Kraft & Flow",
                "Rücken & Haltung", "Entspannung")) assertTrue(text, text in texts)

        main.findViewById<View>(R.id.sectionTitle).performClick()
        assertTrue(AppTestSupport.await(10) { top(main) is HomeVideosCategoriesVerticalFragment })
        assertTrue("Meditation & Atmung" in AppTestSupport.texts(top(main)!!.requireView()))
    }

    /** Job 19: with a free trial on offer and no pass, Home opens the purchase screen once; a list made in onboarding opens the user lists at that list. */
    @Test
    fun job19_postOnboardingPrompts() {
        BillingClient.offerTestFreeTrial("P14D")
        val main = startHome()
        val trialText = "Free for 14 days, then renewed automatically. You can cancel any time."
        assertTrue(AppTestSupport.await(15) { purchaseDialog(main)?.view?.let { trialText in AppTestSupport.texts(it) } == true })
        purchaseDialog(main)!!.requireView().findViewById<View>(R.id.buttonClose).performClick()
        assertTrue(AppTestSupport.await(5) { purchaseDialog(main) == null })

        // what the onboarding's "list created" dialog stores: the next Home opens the user lists and the newest list, without the purchase screen
        main.getSharedPreferences("Qa_Intro", Context.MODE_PRIVATE).edit().putBoolean("Qa_User_List_Created", true).commit()
        nav(main, R.id.nav_home)
        assertTrue(AppTestSupport.await(15) { top(main) is UserListDetailsFragment && "Yin für den Rücken" in AppTestSupport.texts(top(main)!!.requireView()) })
        AppTestSupport.idle(2000)
        assertEquals(null, purchaseDialog(main))
    }

    /** Job 20: an expired pass gets the purchase prompt banner (served on), which wins over the trial banner; its button opens the purchase screen. */
    @Test
    fun job20_trialAndPurchaseBanners() {
        listOf("trial_banner_visible", "purchase_prompt_banner_visible").forEach { FirebaseRemoteConfig.setTestValue(it, true) }
        backend.grantPass("ben@example.com", Duration.ofDays(-1))
        val main = startHome("ben@example.com", "ben-pass-1", "Hello Ben!")
        val prompt = main.findViewById<View>(R.id.prompt_banner)
        assertTrue(AppTestSupport.await(10) { prompt.isShown })
        assertFalse(main.findViewById<View>(R.id.trial_banner).isShown)
        assertEquals(listOf("See offers"), AppTestSupport.texts(prompt))

        prompt.findViewById<View>(R.id.button).performClick()
        assertTrue(AppTestSupport.await(15) { purchaseDialog(main) != null })
    }

    /** Without a prompt, a registered user gets the trial banner (served on) telling the trial has ended; its action opens the purchase screen. */
    @Test
    fun trialBannerWithoutPrompt() {
        FirebaseRemoteConfig.setTestValue("trial_banner_visible", true)
        val main = startHome("ben@example.com", "ben-pass-1", "Hello Ben!")
        val banner = main.findViewById<View>(R.id.trial_banner)
        assertTrue(AppTestSupport.await(10) { banner.isShown })
        assertEquals(listOf("!", "Your free trial has ended", "Subscribe now"), AppTestSupport.texts(banner))
        banner.findViewById<View>(R.id.tv_action).performClick()
        assertTrue(AppTestSupport.await(15) { purchaseDialog(main) != null })
    }

    /** Job 21: the new-videos tile opens the newest videos, newest first; paging marks each seen and the tile loses its unseen mark. */
    @Test
    fun job21_newVideosDialog() {
        val main = startHome()
        val tile = main.findViewById<RecentItemView>(R.id.firstRecentItem)
        assertTrue(tile.hasUnseenElements)
        val dialog = openTile(main, R.id.firstRecentItem) as RecentVideosDialogFragment
        assertEquals(listOf("Abendentspannung", "Vinyasa am Mittag"), AppTestSupport.texts(dialog.requireView())
            .filter { it == "Abendentspannung" || it == "Vinyasa am Mittag" || it == "Sanfter Morgen-Flow" })

        val pager = dialog.requireView().findViewById<ViewPager>(R.id.viewPager)
        val model = KoinJavaComponent.get<FirestoreRecentVideosModel>(FirestoreRecentVideosModel::class.java)
        val count = model.latestItems!!.size
        assertEquals(12, count)
        for (page in 1 until count) { pager.currentItem = page; AppTestSupport.idle(300) }
        val seen = KoinJavaComponent.get<PersistentDataUtil>(PersistentDataUtil::class.java).getIntArrayList(model.pageKey, main)
        assertEquals(listOf(106, 104, 101, 103, 102, 105) + (107..112), seen.distinct())

        dialog.requireView().findViewById<View>(R.id.closeButton).performClick()
        assertTrue(AppTestSupport.await(5) { !tile.hasUnseenElements })
    }

    /** Job 22: the new-teachers tile pages through the newest teachers; "show videos" runs the filter search for that teacher. */
    @Test
    fun job22_newTeachersDialog() {
        val main = startHome()
        val dialog = openTile(main, R.id.secondRecentItem) as RecentTeachersDialogFragment
        assertTrue(AppTestSupport.texts(dialog.requireView()).containsAll(listOf("Dr. Lea Sommer", "Jonas Weber", "Videos with Leas")))

        dialog.requireView().findViewById<View>(R.id.showVideosButton).performClick()
        assertTrue(AppTestSupport.await(15) { top(main) is ResultFragment && "Atem-Meditation" in AppTestSupport.texts(top(main)!!.requireView()) })
        val results = AppTestSupport.texts(top(main)!!.requireView())
        assertTrue("Abendentspannung" in results)
        assertFalse("Kraftvoller Vinyasa" in results)
        assertFalse(dialog.isAdded)
    }

    /** Job 23: the news tile shows the newest Android news; an app link opens in the app (video sheet), a web link in the browser. */
    @Test
    fun job23_newsDialog() {
        val main = startHome()
        var dialog = openTile(main, R.id.thirdRecentItem) as RecentNewsDialogFragment
        val texts = AppTestSupport.texts(dialog.requireView())
        assertTrue("Kraftvoller Vinyasa: jetzt in der App." in texts && "Neu: Vinyasa am Mittag mit Jonas Weber." in texts)

        newsButton(dialog, 63).performClick()
        assertTrue(AppTestSupport.await(15) { main.supportFragmentManager.fragments.any { it is VideoDetailsBottomSheetFragment } })
        val sheet = main.supportFragmentManager.fragments.first { it is VideoDetailsBottomSheetFragment }
        assertTrue("Kraftvoller Vinyasa" in AppTestSupport.texts(sheet.requireView()))
        (sheet as DialogFragment).dismiss()

        dialog = openTile(main, R.id.thirdRecentItem) as RecentNewsDialogFragment
        dialog.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        AppTestSupport.idle(500)
        newsButton(dialog, 61).performClick()
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://127.0.0.1:18765/videos/104", browser.dataString)
    }

    /** Job 24: a tap on the burger opens the drawer; My AlveNor gets its toolbar title and no search bar; back returns Home; Downloads without a pass shows the paywall. */
    @Test
    fun job24_navigationDrawerAndToolbar() {
        val main = startHome("ben@example.com", "ben-pass-1", "Hello Ben!")
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        val searchBar = main.findViewById<View>(R.id.search_bar)
        AppTestSupport.tap(main, main.findViewById(R.id.material_menu_button))
        AppTestSupport.frames(main, 1000)
        assertTrue(drawer.isDrawerVisible(GravityCompat.START))
        nav(main, R.id.nav_my_alvenor)
        AppTestSupport.frames(main, 1000)
        assertTrue(AppTestSupport.await(10) { top(main) is MyAlveNorFragment && !searchBar.isShown })
        assertFalse(drawer.isDrawerVisible(GravityCompat.START))
        assertEquals("My AlveNor", main.findViewById<TextView>(R.id.titleTextView).text.toString())

        main.onBackPressed()
        assertTrue(AppTestSupport.await(10) { top(main) is HomeFragment && searchBar.isShown })
        nav(main, R.id.nav_downloads)
        assertTrue(AppTestSupport.await(10) { main.supportFragmentManager.fragments.any { it is PaywallDialogFragment } })
        assertFalse(top(main) is DownloadsFragment)
    }

    /** Job 25: offline, online-only drawer items show the offline screen while Settings still opens; the connection's return closes it; its button opens Downloads for a pass holder. */
    @Test
    fun job25_offlineScreen() {
        backend.grantPass("ben@example.com", Duration.ofDays(30))
        val main = startHome("ben@example.com", "ben-pass-1", "Hello Ben!")
        AppTestSupport.network(false)
        nav(main, R.id.nav_user_lists)
        assertTrue(AppTestSupport.await(10) { top(main) is OfflineFragment })
        assertTrue(AppTestSupport.texts(top(main)!!.requireView()).containsAll(listOf("No internet connection", "Downloads")))
        nav(main, R.id.nav_settings)
        assertTrue(AppTestSupport.await(10) { main.supportFragmentManager.fragments.any { it is SettingsDialogFragment } })
        (main.supportFragmentManager.fragments.first { it is SettingsDialogFragment } as DialogFragment).dismiss()

        AppTestSupport.network(true)
        assertTrue(AppTestSupport.await(10) { top(main) is HomeFragment })
        AppTestSupport.network(false)
        nav(main, R.id.nav_my_alvenor)
        assertTrue(AppTestSupport.await(10) { top(main) is OfflineFragment })
        top(main)!!.requireView().findViewById<View>(R.id.downloadButton).performClick()
        assertTrue(AppTestSupport.await(10) { top(main) is DownloadsFragment })
    }

    private fun nav(main: FragmentActivity, item: Int) {
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(item, 0)
    }

    private fun startHome(account: String = "anna@example.com", password: String = "anna-pass-1", greeting: String = "Hello Anna!"): FragmentActivity {
        val main = AppTestSupport.startApp(account, password, 60) {
            it is MainActivity && greeting in AppTestSupport.texts(it.window.decorView)
        }
        assertTrue(main is MainActivity)
        AppTestSupport.idle(2500)
        return main as FragmentActivity
    }

    private fun purchaseDialog(main: FragmentActivity): Fragment? =
        main.supportFragmentManager.fragments.firstOrNull { it is SubscriptionPurchaseDialogFragment && it.isAdded }

    private fun home(main: FragmentActivity) = main.supportFragmentManager.fragments.first { it is HomeFragment }

    private fun top(main: FragmentActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.main_display_content)

    private fun openTile(main: FragmentActivity, id: Int): DialogFragment {
        main.findViewById<RecentItemView>(id).performClick()
        AppTestSupport.idle(1500)
        return main.supportFragmentManager.fragments.last() as DialogFragment
    }

    private fun newsButton(dialog: DialogFragment, newsId: Int): View {
        val pager = dialog.requireView().findViewById<ViewPager>(R.id.viewPager)
        val item = (0 until pager.childCount).map { pager.getChildAt(it) as RecentNewsItemView }.first { it.newsVO?.id == newsId }
        return item.findViewById(R.id.newsButton)
    }
}
