/*
 * Tests the program screens under Robolectric by starting the app logged in as Anna and moving
 * through the main activity with clicks and back presses. Each screen is identified by the
 * fragment in main_display_content and its visible texts. Server state is set up and checked apart
 * from the app, through direct HTTP calls to the backend with a token of the test's own. join and
 * watched prepare programs before the app starts, grantPass imitates a web order through the
 * Firestore test document, and running reads the running programs. tearDown empties both the
 * starting and the current session before stopping the backend.
 */
package de.alvenor.videoapp.jobs

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.AppTestSupport
import de.alvenor.videoapp.AppTestSupport.click
import de.alvenor.videoapp.AppTestSupport.dialogTexts
import de.alvenor.videoapp.AppTestSupport.waitFor
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.vo.OAuthDataVo
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.services.firestore.IFirestoreService
import de.alvenor.videoapp.myAlvenor.MyProgramsListFragment
import de.alvenor.videoapp.programs.ProgramCategoriesVerticalFragment
import de.alvenor.videoapp.programs.ProgramDetailFragment
import de.alvenor.videoapp.programs.ProgramListFragment
import de.alvenor.videoapp.programs.ProgramUnitsFragment
import de.alvenor.videoapp.programs.dialogs.ProgramDetailArticleViewBottomSheet
import de.alvenor.videoapp.programs.adapters.programUnits.ProgramUnitsAdapter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Programs: each job from the app's start, through its real screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProgramsJobsTest {

    /**
     * A new backend is started for each test instance.
     */
    private val backend: BackendServer = AppTestSupport.startBackend()

    /**
     * This captures the session Koin returned at construction, so tearDown can empty it even if a
     * later lookup returns a different instance.
     */
    private val startSession = session

    // As in HomeJobsTest: an earlier test's sessions still hear the user-order listener; emptied, their stale calls
    // don't log out the next test's user.
    @After
    fun tearDown() {
        startSession.authenticationData = OAuthDataVo()
        session.authenticationData = OAuthDataVo()
        backend.stop()
    }

    /** Job 45: the programs title lists the foci; each focus lists its own programs. */
    @Test
    fun job45_programFociAndList() {
        val main = startAnna()
        main.findViewById<View>(R.id.sectionTitlePrograms).performClick()
        waitFor(main) { shown(main) is ProgramCategoriesVerticalFragment }
        // The expected list is exact: the title followed by the two foci, in this order.
        assertEquals(listOf("Programs", "Rücken & Haltung", "Entspannung"), texts(main))
        click(main.window.decorView, "Rücken & Haltung")
        waitFor(main) { shown(main) is ProgramListFragment && "Starker Rücken in 3 Tagen" in texts(main) }
        // The list for one focus must not contain the other focus's program.
        assertFalse("Gelassen durch den Winter" in texts(main))
        main.onBackPressed()
        waitFor(main) { shown(main) is ProgramCategoriesVerticalFragment && "Entspannung" in texts(main) }
        click(main.window.decorView, "Entspannung")
        waitFor(main) { shown(main) is ProgramListFragment && "Gelassen durch den Winter" in texts(main) }
        assertFalse("Starker Rücken in 3 Tagen" in texts(main))
    }

    /** Job 46: a program's detail; join shows the paywall without a pass, joins with one (button turns to Start); a future program is joined and signed off. */
    @Test
    fun job46_programDetailJoinSignOff() {
        val main = startAnna()
        openProgram(main, "Rücken & Haltung", "Starker Rücken in 3 Tagen")
        assertTrue(texts(main).containsAll(listOf("3 Einheiten zum Mitmachen.", "Mara Lind", "Jonas Weber", "Warum dein Rücken Bewegung braucht", "Ein warmer Kurkuma-Tee")))
        main.findViewById<View>(R.id.joinButton).performClick()
        // Without a pass, joining shows the paywall dialog, and skipping it must leave nothing
        // running.
        waitFor(main) { "Skip" in dialogTexts() }
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Skip")
        AppTestSupport.idle(500)
        assertEquals(emptyList<Int>(), running())

        grantPass()
        main.findViewById<View>(R.id.joinButton).performClick()
        // Joining with a pass changes the button's text to the start string.
        waitFor(main) { main.findViewById<TextView>(R.id.joinButton).text == main.getString(R.string.program_detail_start_button) }
        assertEquals(listOf(41), running())

        // The two back presses return to the focus list, which is why openProgram is then called
        // with fromHome false.
        main.onBackPressed()
        main.onBackPressed()
        openProgram(main, "Entspannung", "Gelassen durch den Winter", fromHome = false)
        main.findViewById<View>(R.id.joinFutureProgramButton).performClick()
        // A future program is joined as well. The wait covers both the backend and the sign-off
        // button appearing.
        waitFor(main) { running() == listOf(41, 42) && main.findViewById<View>(R.id.futureProgramAbmeldenButton).isShown }
        // the dialog asks; staying keeps the program, only "Sign off" signs off
        main.findViewById<View>(R.id.futureProgramAbmeldenButton).performClick()
        waitFor(main) { "Sign off from this program?" in dialogTexts() }
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Stay signed up")
        AppTestSupport.idle(500)
        assertEquals(listOf(41, 42), running())
        main.findViewById<View>(R.id.futureProgramAbmeldenButton).performClick()
        waitFor(main) { "Sign off from this program?" in dialogTexts() }
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Sign off")
        // Signing off removes program 42 and returns to the program list.
        waitFor(main) { running() == listOf(41) && shown(main) is ProgramListFragment }
    }

    /** Job 47: the Home banner opens the running program's units; next shows unit 2; leaving ends the program. */
    @Test
    fun job47_followProgramUnits() {
        // The program is joined before the app starts, so Home is expected to show its banner.
        join(41)
        val main = startAnna()
        main.findViewById<View>(R.id.programBannerView).findViewById<View>(R.id.mainLayout).performClick()
        waitFor(main) { shown(main) is ProgramUnitsFragment && "Tag 1: Ankommen" in texts(main) }
        main.findViewById<View>(R.id.nextUnitButton).performClick()
        waitFor(main) { "Rücken & Haltung | 2" in texts(main) }
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        // ProgramUnitsAdapter.getTag(1) finds the pager page at index 1, the second unit, and its
        // leave button ends the program.
        pager.findViewWithTag<View>(ProgramUnitsAdapter.getTag(1)).findViewById<View>(R.id.leaveButton).performClick()
        waitFor(main) { running().isEmpty() && shown(main) !is ProgramUnitsFragment }
    }

    /** Job 48: a unit's article opens in the sheet with the app's headers; closing it reports the read for that unit. */
    @Test
    fun job48_readArticle() {
        join(41)
        val main = startAnna()
        main.findViewById<View>(R.id.programBannerView).findViewById<View>(R.id.mainLayout).performClick()
        waitFor(main) { shown(main) is ProgramUnitsFragment && "Warum dein Rücken Bewegung braucht" in texts(main) }
        click(main.window.decorView, "Warum dein Rücken Bewegung braucht")
        waitFor(main) { sheet(main) != null }
        val sheet = sheet(main)!!
        val web = shadowOf(sheet.requireView().findViewById<WebView>(R.id.webView))
        // The sheet loads the article from the backend's base address, with id 51.
        assertEquals("http://127.0.0.1:18765/articles/51", web.lastLoadedUrl)
        // The Authorization header must equal the session's access token exactly as returned.
        assertEquals(session.accessToken(), web.lastAdditionalHttpHeaders["Authorization"])
        sheet.requireView().findViewById<View>(R.id.closeButton).performClick()
        // Closing the sheet is expected to report article 51 as read for Anna.
        waitFor(main) { backend.articlesRead("anna@example.com") == listOf(51) }
    }

    /** Job 49: My AlveNor lists the running program with its progress (also after the process was killed in the background) and the completed one; running opens its units, completed its detail. */
    @Test
    fun job49_myPrograms() {
        join(41)
        val pu = join(42)
        // Both watched units are reported at 100 percent under the pu_id of program 42. The test
        // then expects 42 among the completed programs and 41 still running.
        watched(1051, pu, 421)
        watched(1061, pu, 422)
        var main = startAnna()
        drawer(main, R.id.nav_my_alvenor)
        waitFor(main) { "Completed programs" in texts(main) }
        click(main.window.decorView, "Current programs")
        waitFor(main) { shown(main) is MyProgramsListFragment && "Starker Rücken in 3 Tagen" in texts(main) }
        assertTrue(main.findViewById<View>(R.id.progressLabel).isShown)
        // After restore, the same list must appear again with the same contents.
        main = AppTestSupport.restore(main)
        waitFor(main) { shown(main) is MyProgramsListFragment && "Starker Rücken in 3 Tagen" in texts(main) }
        assertFalse("Gelassen durch den Winter" in texts(main))
        click(main.window.decorView, "Starker Rücken in 3 Tagen")
        waitFor(main) { shown(main) is ProgramUnitsFragment }
        // Two back presses return to the My AlveNor overview with both sections.
        main.onBackPressed()
        main.onBackPressed()
        waitFor(main) { "Completed programs" in texts(main) }
        click(main.window.decorView, "Completed programs")
        waitFor(main) { shown(main) is MyProgramsListFragment && "Gelassen durch den Winter" in texts(main) }
        click(main.window.decorView, "Gelassen durch den Winter")
        waitFor(main) { shown(main) is ProgramDetailFragment }
    }

    // ---- helpers ----

    private val session get() = KoinJavaComponent.get<ISessionModel>(ISessionModel::class.java)
    private val anna = "anna@example.com"

    /** The backend grants a pass and notifies the app as after a web order (the user-order listener); the app reloads the user. */
    private fun grantPass() {
        // The pass lasts 30 days from the backend's view.
        backend.grantPass(anna, Duration.ofDays(30))
        // The document is keyed by the user id, so session.userId must already be set. Writing an
        // id imitates an order, and the finally block clears it whether or not the wait succeeds.
        val order = KoinJavaComponent.get<IFirestoreService>(IFirestoreService::class.java).root
            .collection("user_order_listener").document(session.userId!!)
        order.setTestData(mapOf("id" to 1L))
        try {
            assertTrue(AppTestSupport.await(10) { session.hasValidAbo() })
        } finally {
            order.setTestData(null)
        }
    }

    /** Before the app starts: a pass (test call) and a program joined through the API; returns its pu_id. */
    private fun join(program: Int): Int {
        // The pass is granted first, then the program is joined through the API.
        backend.grantPass(anna, Duration.ofDays(30))
        val programs = call("POST", "api/v1/program/$program/join", "{}").getJSONArray("programs")
        // The response lists programs; this picks the entry with the given id and returns its
        // pu_id. first throws if that entry is missing.
        return (0 until programs.length()).map { programs.getJSONObject(it) }.first { it.getInt("id") == program }.getInt("pu_id")
    }

    private fun watched(version: Int, pu: Int, unit: Int) {
        call("POST", "api/v1/watched_videos", """{"video_versions":{"$version":{"percentage":100,"pu_id":$pu,"unit_id":$unit}}}""")
    }

    /**
     * The token is fetched on the first call and reused for the rest of the test instance.
     */
    private var apiToken: String? = null

    /** A call of the backend's API as the user, with a token of its own. */
    private fun call(method: String, path: String, body: String? = null): JSONObject {
        if (apiToken == null) {
            // The token comes from a password grant with Anna's credentials passed as query
            // parameters, and access_token is read from the JSON reply.
            val grant = URL("${backend.baseUrl()}/oauth/token?grant_type=password&username=anna%40example.com&password=anna-pass-1").openConnection() as HttpURLConnection
            grant.requestMethod = "POST"
            apiToken = JSONObject(grant.inputStream.bufferedReader().readText()).getString("access_token")
        }
        val connection = URL("${backend.baseUrl()}/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $apiToken")
        connection.setRequestProperty("Content-Type", "application/json")
        // A body is only written when one is given; doOutput has to be set before the output
        // stream is opened.
        body?.let { connection.doOutput = true; connection.outputStream.use { out -> out.write(it.toByteArray()) } }
        // For an error status, HttpURLConnection throws when inputStream is read, so a failed call
        // fails the test.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /**
     * This returns the ids of the running programs, in the order the backend lists them.
     */
    private fun running(): List<Int> = call("GET", "api/v1/program/running").getJSONArray("programs").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } }

    private fun openProgram(main: Activity, focus: String, program: String, fromHome: Boolean = true) {
        // With fromHome false, the caller must already be on the focus list.
        if (fromHome) main.findViewById<View>(R.id.sectionTitlePrograms).performClick()
        waitFor(main) { shown(main) is ProgramCategoriesVerticalFragment && focus in texts(main) }
        click(main.window.decorView, focus)
        waitFor(main) { program in texts(main) }
        click(main.window.decorView, program)
        // The teachers list being shown marks the detail's content as loaded.
        waitFor(main) { shown(main) is ProgramDetailFragment && main.findViewById<View>(R.id.teachersRecyclerView)?.isShown == true }
    }

    /**
     * This returns null while no article sheet is attached.
     */
    private fun sheet(main: Activity) =
        (main as FragmentActivity).supportFragmentManager.fragments.firstOrNull { it is ProgramDetailArticleViewBottomSheet } as DialogFragment?

    private fun drawer(main: Activity, item: Int) {
        // The drawer item's action is run directly, without opening the drawer, and a pause
        // follows to let the new screen load.
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(item, 0)
        AppTestSupport.idle(500)
    }

    /**
     * The app is started with Anna's credentials and followed until Home greets her, then idles so
     * Home can finish loading.
     */
    private fun startAnna(): Activity = AppTestSupport.startApp("anna@example.com", "anna-pass-1", 40) {
        it is MainActivity && "Hello Anna!" in AppTestSupport.texts(it.window.decorView)
    }.also { assertTrue(it is MainActivity); AppTestSupport.idle(1500) }

    private fun texts(main: Activity) = AppTestSupport.texts(main.window.decorView)

    /**
     * This returns the fragment in the main content container, or null if it holds none.
     */
    private fun shown(main: Activity): Fragment? =
        (main as FragmentActivity).supportFragmentManager.findFragmentById(R.id.main_display_content)
}
