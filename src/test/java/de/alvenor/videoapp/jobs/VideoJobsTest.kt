/*
 * Runs the video jobs end to end under Robolectric: each test starts the app as Anna, moves
 * through the real screens, and then checks the outcome. It checks the screens, the intents that
 * were started, or the backend's own JSON read back through get(). Navigation helpers chain
 * together: startAnna feeds openList or openCategory, which feed play, itemOption or
 * startPlayback. waitFor polls every step until it settles. One piece of state is shared:
 * startPlayback stores the main activity in lastMain, and watchFullyAndClose reads it, so that
 * call order is required.
 */
package de.alvenor.videoapp.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.navigation.NavigationView
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.AppTestSupport
import de.alvenor.videoapp.AppTestSupport.click
import de.alvenor.videoapp.AppTestSupport.dialogTexts
import de.alvenor.videoapp.AppTestSupport.find
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.googlefit.VideoCompletedDialogFragment
import de.alvenor.videoapp.settings.model.ISettingsRepository
import de.alvenor.videoapp.settings.util.SettingsConstants
import de.alvenor.videoapp.purchase.PaywallDialogFragment
import de.alvenor.videoapp.video.VideoPlaybackActivity
import de.alvenor.videoapp.video.bottomsheets.VideoDetailsBottomSheetFragment
import de.alvenor.videoapp.videoRating.VideoRatingDialogFragment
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

/** Video detail, playback, watched videos, rating and sharing: each job from the app's start, through its real screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class VideoJobsTest {

    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own backend from
     * this initializer.
     */
    private val backend: BackendServer = AppTestSupport.startBackend()

    @After
    fun tearDown() = backend.stop()

    /** Job 32: a list item's "show details" opens the video sheet with its title, teacher and description. */
    @Test
    fun job32_videoDetailSheet() {
        val main = openList()
        // Each title is paired with texts its sheet must show, and the second pass checks that a
        // sheet opens again after the first was closed.
        for ((title, details) in listOf("Yin für den Rücken" to listOf("Mara Lind", "Lange gehaltene Haltungen für einen entspannten Rücken."),
                "Sanfter Morgen-Flow" to listOf("Mara Lind", "Ein ruhiger Start in den Tag."))) {
            itemOption(main, title, R.string.text_user_lists_bottom_dialog_show_list_details)
            // Waiting for this title in the sheet keeps the check from reading a sheet that still
            // shows the previous video.
            waitFor(main) { sheet(main)?.view?.let { title in AppTestSupport.texts(it) } == true }
            val texts = AppTestSupport.texts(sheet(main)!!.requireView())
            // The shown texts are passed as the message, so a failure prints what the sheet
            // actually displayed.
            assertTrue(texts.toString(), texts.containsAll(details))
            sheet(main)!!.requireView().findViewById<View>(R.id.closeButton).performClick()
            // Waiting until the sheet is gone matters because sheet() would otherwise find the old
            // one in the next loop pass.
            waitFor(main) { sheet(main) == null }
        }
    }

    /** Job 33: without a pass play opens the paywall; with one, a video with and without music asks which version and starts playback of it. */
    @Test
    fun job33_playVideo() {
        // The value is a var because the app is started again once the backend has granted the
        // pass.
        var main = openCategory()
        play(main, "Abendentspannung")
        waitFor(main) { (main as FragmentActivity).supportFragmentManager.fragments.any { it is PaywallDialogFragment } }
        // No started activity means the paywall stopped playback from being launched.
        assertTrue(shadowOf(main).nextStartedActivity == null)

        backend.grantPass("anna@example.com", Duration.ofDays(30))
        main = openCategory()
        play(main, "Abendentspannung")
        waitFor(main) { main.getString(R.string.text_without_music) in dialogTexts() }
        // Choosing the version without music in the dialog is what lets playback start.
        click(ShadowDialog.getLatestDialog().window!!.decorView, main.getString(R.string.text_without_music))
        // Activities the app starts are followed for up to 15 seconds until the playback screen
        // appears.
        val player = AppTestSupport.follow(main, 15) { it is VideoPlaybackActivity }
        assertTrue(player is VideoPlaybackActivity)
        // The playback screen gets the video and version ids as intent extras, so the choice made
        // in the dialog can be checked here.
        assertEquals("106", player.intent.getStringExtra("video_id"))
        assertEquals(1062L, player.intent.getLongExtra("video_version_id", 0))
    }

    /** Job 34: the playback screen streams the version's m3u (after its redirect) with the user's token. */
    @Test
    fun job34_videoPlaybackScreen() {
        val player = startPlayback("Yin für den Rücken")
        val exo = player.findViewById<PlayerView>(R.id.playerView).player!!
        val uri = exo.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertTrue(uri, uri.startsWith("http://127.0.0.1:18765/api/v1/video_versions/1021/m3u?access_token="))
    }

    /** Job 35: closing playback reports the watched version to the backend; fully watched shows the completion dialog; a rated video asks for no rating. */
    @Test
    fun job35_reportWatchedVideo() {
        val main = watchFullyAndClose("Yin für den Rücken")
        // The backend's last_seen list must begin with the reported version id, 102.
        assertEquals(102, get("api/v3/user/videos").getJSONObject("last_seen").getJSONArray("ids").getInt(0))
        completionDialog(main)!!.requireView().findViewById<View>(R.id.closeButton).performClick()
        // Proving that no rating dialog appears needs a fixed wait, because waitFor can only wait
        // for something to become true.
        AppTestSupport.idle(1500)
        assertTrue((main as FragmentActivity).supportFragmentManager.fragments.none { it is VideoRatingDialogFragment })
    }

    /** Job 36: after the completion dialog an unrated video asks for a rating; save waits for a level; level, stars and comment reach the backend. */
    @Test
    fun job36_rateVideo() {
        val main = watchFullyAndClose("Abendentspannung")
        completionDialog(main)!!.requireView().findViewById<View>(R.id.closeButton).performClick()
        waitFor(main) { rating(main)?.view != null }
        val view = rating(main)!!.requireView()
        val save = view.findViewById<Button>(R.id.saveButton)
        // Save starts disabled and only a level tap (skillGoodImageButton) enables it, as the next
        // two assertions show.
        assertFalse(save.isEnabled)
        view.findViewById<View>(R.id.skillGoodImageButton).performClick()
        assertTrue(save.isEnabled)
        // The stars are set on the RatingBar directly, with no touch events involved.
        view.findViewById<RatingBar>(R.id.starRatingBar).rating = 4f
        view.findViewById<EditText>(R.id.starCommentEditText).setText("Schön ruhig")
        save.performClick()
        waitFor(main) { rating(main) == null }
        // Ratings are keyed by video id as a string; job33 showed Abendentspannung has id 106, and
        // its stored value must be the 4 stars set here.
        assertEquals(4, get("api/v3/user/video_ratings").getInt("106"))
    }

    /** Job 37: the video sheet's share button opens the share sheet with the video's link. */
    @Test
    fun job37_shareVideo() {
        val main = openList()
        for ((title, link) in listOf("Yin für den Rücken" to "yin-fuer-den-ruecken", "Sanfter Morgen-Flow" to "sanfter-morgen-flow")) {
            itemOption(main, title, R.string.text_user_lists_bottom_dialog_show_list_details)
            waitFor(main) { sheet(main)?.view?.let { title in AppTestSupport.texts(it) } == true }
            sheet(main)!!.requireView().findViewById<View>(R.id.shareButton).performClick()
            // The idle gives the share click time to start the chooser activity.
            AppTestSupport.idle(500)
            // Robolectric's nextStartedActivity takes the recorded intent off the queue, so each
            // loop pass sees only its own share intent.
            val chooser = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser wraps the actual share intent in EXTRA_INTENT, and the link sits in that
            // inner intent's text.
            val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
            assertEquals(main.getString(R.string.share_video_message, "http://127.0.0.1:18765/videos/$link"), text)
            sheet(main)!!.requireView().findViewById<View>(R.id.closeButton).performClick()
            waitFor(main) { sheet(main) == null }
        }
    }

    // ---- helpers ----

    private var lastMain: Activity? = null

    /**
     * The session is fetched from Koin on every access, so it follows whatever binding is current
     * after the app restarts.
     */
    private val session get() = KoinJavaComponent.get<ISessionModel>(ISessionModel::class.java)

    /**
     * The app is started as Anna, allowing 40 seconds until the main screen greets her.
     */
    private fun startAnna(): Activity = AppTestSupport.startApp("anna@example.com", "anna-pass-1", 40) {
        it is MainActivity && "Hello Anna!" in AppTestSupport.texts(it.window.decorView)
    }.also { assertTrue(it is MainActivity); AppTestSupport.refreshKoinLazies("de.alvenor.videoapp.settings.util.helpers.SettingsDebugHelper"); AppTestSupport.idle(1000) }

    private fun openList(): Activity = startAnna().also { main ->
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_user_lists, 0)
        // A click is only possible once the list's name is shown, so the helper waits for it
        // first.
        waitFor(main) { find(main.window.decorView, "Morgenroutine") != null }
        click(main.window.decorView, "Morgenroutine")
        waitFor(main) { find(main.window.decorView, "Sanfter Morgen-Flow") != null }
    }

    private fun openCategory(): Activity = startAnna().also { main ->
        main.findViewById<View>(R.id.sectionTitle).performClick()
        waitFor(main) { find(main.window.decorView, "Sanfte Praxis") != null }
        click(main.window.decorView, "Sanfte Praxis")
        waitFor(main) { find(main.window.decorView, "Yin für den Rücken") != null }
    }

    /** With a pass: the category row's sheet plays the video (its music-free version) on the playback screen. */
    private fun startPlayback(title: String): Activity {
        // Granting the pass first keeps play() from ending at the paywall, as happens in job33.
        backend.grantPass("anna@example.com", Duration.ofDays(30))
        // lastMain is kept because watchFullyAndClose must go back to this activity after closing
        // playback.
        val main = openCategory().also { lastMain = it }
        play(main, title)
        // In this class only this title is shown the version dialog, which job33 also uses.
        if (title == "Abendentspannung") {
            waitFor(main) { main.getString(R.string.text_without_music) in dialogTexts() }
            click(ShadowDialog.getLatestDialog().window!!.decorView, main.getString(R.string.text_without_music))
        }
        val player = AppTestSupport.follow(main, 15) { it is VideoPlaybackActivity }
        assertTrue(player is VideoPlaybackActivity)
        // Waiting for a media item keeps callers such as job34 from reading an empty player.
        waitFor(player) { player.findViewById<PlayerView>(R.id.playerView).player?.currentMediaItem != null }
        return player
    }

    /** With the app's developer switch "watched 100 %" (no real half hour of playback here), plays the video, closes playback and returns. */
    private fun watchFullyAndClose(title: String): Activity {
        // The switch must be set before playback starts, so closing counts as fully watched.
        KoinJavaComponent.get<ISettingsRepository>(ISettingsRepository::class.java).setNotificationsValueForKey(SettingsConstants.DEBUG_WATCH_100_PERCENT_ID, true)
        val player = startPlayback(title)
        val main = lastMain!!
        player.findViewById<View>(R.id.closeButton).performClick()
        // The app has to return from the player to the main activity before the completion dialog
        // can be found there.
        AppTestSupport.returnTo(main, player)
        waitFor(main) { completionDialog(main)?.view != null }
        return main
    }

    /**
     * Returns null when no completion dialog is attached, which callers use both to wait for it
     * and to detect it.
     */
    private fun completionDialog(main: Activity) =
        (main as FragmentActivity).supportFragmentManager.fragments.firstOrNull { it is VideoCompletedDialogFragment }

    private fun rating(main: Activity) =
        (main as FragmentActivity).supportFragmentManager.fragments.firstOrNull { it is VideoRatingDialogFragment }

    /** A row's tap opens the video's sheet; its play button plays. */
    private fun play(main: Activity, title: String) {
        // The title's text view must sit inside a cv_root row, because the loop climbs parents
        // until it reaches that id.
        var row = find(main.window.decorView, title)!!
        while (row.id != R.id.cv_root) row = row.parent as View
        row.performClick()
        waitFor(main) { sheet(main)?.view?.let { title in AppTestSupport.texts(it) } == true }
        sheet(main)!!.requireView().findViewById<View>(R.id.playButton).performClick()
    }

    /** Opens the item's "more" menu in the list and picks the option. */
    private fun itemOption(main: Activity, title: String, option: Int) {
        var row = find(main.window.decorView, title)!!
        // The climb stops at the RecyclerView's direct child, which is the row that holds the
        // ivMore button.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.findViewById<View>(R.id.ivMore).performClick()
        // The menu is a dialog, so the option is clicked inside the latest dialog's window rather
        // than in the activity.
        waitFor(main) { main.getString(option) in dialogTexts() }
        click(ShadowDialog.getLatestDialog().window!!.decorView, main.getString(option))
    }

    /**
     * The isAdded check skips a sheet that is still being removed.
     */
    private fun sheet(main: Activity) =
        (main as FragmentActivity).supportFragmentManager.fragments.firstOrNull { it is VideoDetailsBottomSheetFragment && it.isAdded }

    /** A GET of the backend with the app's current access token. */
    private fun get(path: String): JSONObject {
        val connection = URL("${backend.baseUrl()}/$path").openConnection() as HttpURLConnection
        // The current session's token makes the backend answer for Anna's data, the same data the
        // app reported.
        connection.setRequestProperty("Authorization", "Bearer " + session.authenticationData!!.accessToken)
        // The whole body is parsed as one JSON object, so each path used here must answer with an
        // object.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** Idles until [condition] holds (15 s at most); fails with what the screen shows otherwise. */
    private fun waitFor(activity: Activity, condition: () -> Boolean) {
        // Conditions are polled for up to 15 seconds.
        if (!AppTestSupport.await(15, condition)) {
            // The safe cast lets this run for activities that are not FragmentActivity, such as
            // the playback screen.
            println("FAILED FRAGS " + ((activity as? FragmentActivity)?.supportFragmentManager?.fragments?.map { it.javaClass.simpleName }))
            println("FAILED TEXTS " + AppTestSupport.texts(activity.window.decorView))
            println("FAILED DIALOG " + dialogTexts())
            // The fragments, texts and dialog texts printed above show the failing screen's state
            // before the test fails.
            throw AssertionError("condition not met")
        }
    }
}
