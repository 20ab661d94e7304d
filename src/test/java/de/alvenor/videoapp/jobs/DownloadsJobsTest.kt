/*
 * Runs the download features end to end. Each test starts the app as one user through
 * AppTestSupport against a BackendServer, taps through real screens, and then checks files under
 * filesDir/downloads, the downloads model and the fragment shown. Waits poll with waitFor wherever
 * a result can be observed. A pass comes from the backend, and grantPass also writes a Firestore
 * test document so that the running app reloads the user. Koin components are fetched again at
 * each use, because the session seen when the test starts may differ from the one current at its
 * end.
 */
package de.alvenor.videoapp.jobs

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.navigation.NavigationView
import com.novoda.downloadmanager.DownloadBatchStatus
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.AppTestSupport
import de.alvenor.videoapp.AppTestSupport.click
import de.alvenor.videoapp.AppTestSupport.dialogTexts
import de.alvenor.videoapp.AppTestSupport.find
import de.alvenor.videoapp.AppTestSupport.waitFor
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.vo.OAuthDataVo
import de.alvenor.videoapp.downloads.DownloadsFragment
import de.alvenor.videoapp.downloads.commands.SetupDownloadsVideoCommand
import de.alvenor.videoapp.downloads.interfaces.IDownloadsModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsService
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.helper.PersistentDataUtil
import de.alvenor.videoapp.global.services.firestore.IFirestoreService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration

/** Downloads: each job from the app's start, through its real screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class DownloadsJobsTest {

    /**
     * Started per test instance and stopped in tearDown after the sessions are emptied.
     */
    private val backend: BackendServer = AppTestSupport.startBackend()
    /**
     * Captured before the app starts, so tearDown can empty this session as well as the one
     * current at the end.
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

    /** Job 50: a list row's download shows the paywall without a pass; with one, a chosen version is downloaded; again → "already in downloads". */
    @Test
    fun job50_downloadVideo() {
        val main = openGentlePractice()
        // Without a pass, the download opens the paywall, and "Skip" dismisses it.
        downloadButton(main, "Abendentspannung").performClick()
        waitFor(main) { "Skip" in dialogTexts() }
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Skip")
        grantPass()
        downloadButton(main, "Abendentspannung").performClick()
        waitFor(main) { "Without music - High quality (4 KB)" in dialogTexts() }
        // The title, then the four versions in order: with music before without, low quality
        // before high, all with the same size.
        assertEquals(listOf(main.getString(R.string.text_dialog_title_which_video_version_download), "With music - Low quality (4 KB)",
            "With music - High quality (4 KB)", "Without music - Low quality (4 KB)", "Without music - High quality (4 KB)"), dialogTexts())
        // The file lands in folder 106 as 1061.mp4. Its bytes must equal what the backend serves
        // for version 1062 at mp4_720.
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Without music - High quality (4 KB)")
        waitFor(main) { downloaded(106) == listOf("1061.mp4") }
        val chosen = URL("${backend.baseUrl()}/api/v1/video_versions/1062/mp4_720?access_token=${session.accessToken()}").readBytes()
        assertArrayEquals(chosen, File(RuntimeEnvironment.getApplication().filesDir, "downloads/106/1061.mp4").readBytes())
        // The downloads model must also know the video, not only the file system.
        assertTrue(KoinJavaComponent.get<IDownloadsModel>(IDownloadsModel::class.java).getDownloadedVideoData(106) != null)
        downloadButton(main, "Abendentspannung").performClick()
        // A second tap on a downloaded video shows a toast instead of the version dialog.
        waitFor(main) { ShadowToast.getTextOfLatestToast() == "\"Abendentspannung\" is already in your downloads." }
    }

    /** Job 51: the downloads screen needs a pass; it lists the downloaded video; deleting it removes the file and shows the empty state. */
    @Test
    fun job51_downloadsScreen() {
        val main = startAnna()
        // Without a pass, the downloads screen opens the paywall first.
        drawer(main, R.id.nav_downloads)
        waitFor(main) { "Skip" in dialogTexts() }
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Skip")
        grantPass()
        click(main.window.decorView, "Sanfte Praxis")
        download(main, "Sanfter Morgen-Flow", 101)
        drawer(main, R.id.nav_downloads)
        waitFor(main) { shown(main) is DownloadsFragment && "Sanfter Morgen-Flow" in texts(main) }
        // The delete button is found in the ancestor of the title that holds one, which is that
        // title's row.
        rowOf(find(main.window.decorView, "Sanfter Morgen-Flow")!!, R.id.downloadDeleteButton).performClick()
        // After the last item is deleted, only the heading and the empty-state text remain.
        waitFor(main) { texts(main) == listOf("Downloads", "No downloads yet") }
        // No non-empty file is left in folder 101.
        assertEquals(emptyList<String>(), downloaded(101))
    }

    /** Job 52: the finished download's notification opens the downloads screen. */
    @Test
    fun job52_notificationOpensDownloads() {
        // The pass is granted before the app starts, so the user it loads already has one and no
        // listener step is needed.
        backend.grantPass(anna, Duration.ofDays(30))
        val main = openGentlePractice()
        download(main, "Sanfter Morgen-Flow", 101)
        // The shadow NotificationManager keeps every posted notification for inspection.
        val manager = shadowOf(main.application.getSystemService(NotificationManager::class.java))
        val done = main.getString(R.string.downloads_notification_content_completed)
        waitFor(main) { manager.allNotifications.any { shadowOf(it).contentText == done } }
        // Robolectric records the started activity instead of delivering the intent, and
        // nextStartedActivity returns it.
        manager.allNotifications.first { shadowOf(it).contentText == done }.contentIntent.send()
        val intent = shadowOf(main.application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        main.onBackPressed()
        // MainActivity is on top (single top): Android hands it the intent
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(main, intent)
        waitFor(main) { shown(main) is DownloadsFragment && "Sanfter Morgen-Flow" in texts(main) }
    }

    /** Job 53: the start migrates the finished downloads of the old version once, a video's two files as one batch; the setup rebuilds the downloads from the manager's batches, and ends although one video has left the catalogue. */
    @Test
    fun job53_downloadSetupAndMigration() {
        val app = RuntimeEnvironment.getApplication()
        // Files laid out as the old version stored them: video 105 has a 4096-byte video and a
        // 2048-byte subtitle file, and video 999 is not in the catalogue.
        val file = File(app.filesDir, "downloads/105/1051.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        val subtitles = File(app.filesDir, "downloads/105/1051.vtt").apply { writeBytes(ByteArray(2048)) }
        val gone = File(app.filesDir, "downloads/999/9991.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1024)) }
        // The old database holds two Downloads rows in batch 105, so the migration must merge that
        // video's files into one batch.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("alvenor_downloads_db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE batches (_id TEXT, batch_title TEXT)")
            db.execSQL("CREATE TABLE Downloads (batch_id TEXT, uri TEXT, _data TEXT, status INTEGER)")
            db.execSQL("INSERT INTO batches VALUES (?, ?)", arrayOf("105", "Atem-Meditation"))
            db.execSQL("INSERT INTO batches VALUES (?, ?)", arrayOf("999", "Gone"))
            db.execSQL("INSERT INTO Downloads VALUES (?, ?, ?, ?)", arrayOf("105", "${backend.baseUrl()}/api/v1/video_versions/1051/mp4_360", file.path, 200))
            db.execSQL("INSERT INTO Downloads VALUES (?, ?, ?, ?)", arrayOf("105", "${backend.baseUrl()}/api/v1/video_versions/1051/vtt", subtitles.path, 200))
            db.execSQL("INSERT INTO Downloads VALUES (?, ?, ?, ?)", arrayOf("999", "${backend.baseUrl()}/api/v1/video_versions/9991/mp4_360", gone.path, 200))
        }
        backend.grantPass(anna, Duration.ofDays(30))
        val main = startAnna()
        val service = KoinJavaComponent.get<IDownloadsService>(IDownloadsService::class.java)
        // Waits until the migrated batch 105 is reported as DOWNLOADED.
        waitFor(main) { service.getAllDownloadBatchStatuses()!!.any { it.downloadBatchId.rawId() == "105" && it.status() == DownloadBatchStatus.Status.DOWNLOADED } }
        // 6144 = 4096 + 2048, which shows both files counted in the one batch.
        assertEquals(6144f, service.getAllDownloadBatchStatuses()!!.first { it.downloadBatchId.rawId() == "105" }.bytesTotalSize(), 0f)
        // The flag is set once the migration ran, so a later start skips it.
        assertTrue(KoinJavaComponent.get<PersistentDataUtil>(PersistentDataUtil::class.java).loadBoolForKeyAndDefaultValue("ye_settings_skip_migration", false))

        val setup = SetupDownloadsVideoCommand().execute()
        // The setup must complete even though batch 999 has no video in the catalogue.
        assertTrue(AppTestSupport.await(10) { setup.isCompleted })
        drawer(main, R.id.nav_downloads)
        waitFor(main) { shown(main) is DownloadsFragment && "Atem-Meditation" in texts(main) }
        // The rebuilt entry points to the migrated file's full path.
        assertEquals(file.path, KoinJavaComponent.get<IDownloadsModel>(IDownloadsModel::class.java).getDownloadedVideoData(105)!!.downloadedVersion()!!.downloadStatus!!.fileName)
    }

    // ---- helpers ----

    private val session get() = KoinJavaComponent.get<ISessionModel>(ISessionModel::class.java)
    private val anna = "anna@example.com"

    /** The backend grants a pass and notifies the app as after a web order (the user-order listener); the app reloads the user. */
    private fun grantPass() {
        backend.grantPass(anna, Duration.ofDays(30))
        // The document for the current user under user_order_listener.
        val order = KoinJavaComponent.get<IFirestoreService>(IFirestoreService::class.java).root
            .collection("user_order_listener").document(session.userId!!)
        // Writing this test data notifies the app's user-order listener, which reloads the user.
        order.setTestData(mapOf("id" to 1L))
        try {
            // The pass counts as applied only once the session reports a valid subscription.
            assertTrue(AppTestSupport.await(10) { session.hasValidAbo() })
        } finally {
            // Cleared in finally, even if the wait fails, so later steps and tests see no pending
            // order.
            order.setTestData(null)
        }
    }

    private fun openGentlePractice(): Activity = startAnna().also { main ->
        click(main.window.decorView, "Sanfte Praxis")
        // Waits for a known row, so the list has loaded before the caller searches it.
        waitFor(main) { find(main.window.decorView, "Abendentspannung") != null }
    }

    /** The row's download button, then the first version offered; waits for the file. */
    private fun download(main: Activity, title: String, video: Int) {
        waitFor(main) { find(main.window.decorView, title) != null }
        downloadButton(main, title).performClick()
        // The first version offered is chosen; waiting for it means the version dialog is open.
        waitFor(main) { "With music - Low quality (4 KB)" in dialogTexts() }
        click(ShadowDialog.getLatestDialog().window!!.decorView, "With music - Low quality (4 KB)")
        // Waits for a non-empty file; an empty one may still be in progress.
        waitFor(main) { downloaded(video).isNotEmpty() }
    }

    /** The finished files of a video's download folder. */
    private fun downloaded(video: Int): List<String> =
        File(RuntimeEnvironment.getApplication().filesDir, "downloads/$video").listFiles()?.filter { it.length() > 0 }?.map { it.name } ?: emptyList()

    /**
     * Finds the download button in the row that shows the given title.
     */
    private fun downloadButton(main: Activity, title: String): View = rowOf(find(main.window.decorView, title)!!, R.id.downloadButton)

    /**
     * Starts the app and logs in as this user, then waits until MainActivity shows the greeting.
     * The extra idle lets start-up work settle.
     */
    private fun startAnna(): Activity = AppTestSupport.startApp(anna, "anna-pass-1", 40) {
        it is MainActivity && "Hello Anna!" in AppTestSupport.texts(it.window.decorView)
    }.also { assertTrue(it is MainActivity); AppTestSupport.idle(1500) }

    private fun texts(main: Activity) = AppTestSupport.texts(main.window.decorView)

    /**
     * The fragment currently in the main content container, or null if none is there.
     */
    private fun shown(main: Activity): Fragment? =
        (main as FragmentActivity).supportFragmentManager.findFragmentById(R.id.main_display_content)

    private fun drawer(main: Activity, item: Int) {
        // Triggers the drawer item as if it were tapped; the drawer does not have to be opened.
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(item, 0)
        AppTestSupport.idle(500)
    }

    /** The view with [id] in the nearest ancestor of [view] that holds one. */
    private fun rowOf(view: View, id: Int): View {
        // The search starts at the parent, so the view itself is never the match.
        var parent = view.parent as View
        // Climbs until an ancestor holds the id. If none does, the cast of a non-View parent
        // throws.
        while (parent.findViewById<View>(id) == null) parent = parent.parent as View
        // findViewById returns the first match in that ancestor. Since it is the nearest ancestor
        // holding one, the match belongs to the same row.
        return parent.findViewById(id)
    }
}
