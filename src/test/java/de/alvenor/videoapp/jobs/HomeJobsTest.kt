package de.alvenor.videoapp.jobs

import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.AppTestSupport
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.vo.OAuthDataVo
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

/** Issue 14, Home: each job from the app's start, through its real screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {

    private val backend: BackendServer = AppTestSupport.startBackend()

    private val session get() = KoinJavaComponent.get<ISessionModel>(ISessionModel::class.java)
    private val startSession = session

    // Kotlin objects (PushNotificationsModel) keep the Koin services of the graph they first met, and the German
    // user's restart builds a new graph: emptied sessions keep their stale calls from logging out the next test's user.
    @After
    fun tearDown() {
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
        assertEquals(6, count)
        for (page in 1 until count) { pager.currentItem = page; AppTestSupport.idle(300) }
        val seen = KoinJavaComponent.get<PersistentDataUtil>(PersistentDataUtil::class.java).getIntArrayList(model.pageKey, main)
        assertEquals(listOf(106, 104, 101, 103, 102, 105), seen.distinct())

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

    private fun startHome(): FragmentActivity {
        val main = AppTestSupport.startApp("anna@example.com", "anna-pass-1", 60) {
            it is MainActivity && "Hello Anna!" in AppTestSupport.texts(it.window.decorView)
        }
        assertTrue(main is MainActivity)
        AppTestSupport.idle(2500)
        return main as FragmentActivity
    }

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
