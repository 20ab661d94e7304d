package de.alvenor.videoapp.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.AppTestSupport
import de.alvenor.videoapp.AppTestSupport.find
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.googlefit.helpers.GoogleFitHelper
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.SessionsClient
import com.google.android.gms.fitness.data.DataType
import de.alvenor.videoapp.settings.model.ISettingsRepository
import de.alvenor.videoapp.settings.util.SettingsConstants
import de.alvenor.videoapp.video.VideoPlaybackActivity
import de.alvenor.videoapp.video.bottomsheets.VideoDetailsBottomSheetFragment
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.java.KoinJavaComponent
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Google Fit and Cast: each job from the app's start, through its real screens, to the device services' stand-ins. */
@RunWith(RobolectricTestRunner::class)
class FitCastJobsTest {

    private val backend: BackendServer = AppTestSupport.startBackend()

    @After
    fun tearDown() = backend.stop()

    /** Job 73: the Google Fit switch asks Google for the Fit permission: refused, Fit stays off; granted, Fit is on; switched off, it is off again. */
    @Test
    fun job73_connectDisconnectGoogleFit() {
        val main = startBen()
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        assertTrue(AppTestSupport.await(10) { settings()?.findViewById<RecyclerView>(R.id.rv_styles)?.isShown == true })
        // the row is further down the settings list
        assertTrue(AppTestSupport.await(10) { find(settings()!!, "Google Fit") != null || settings()!!.findViewById<RecyclerView>(R.id.rv_styles).scrollBy(0, 300) == Unit && false })
        click(settings()!!, "Google Fit")
        assertTrue(AppTestSupport.await(10) { settings()?.findViewById<SwitchCompat>(R.id.switchCompat)?.isShown == true })
        val switch = settings()!!.findViewById<SwitchCompat>(R.id.switchCompat)
        assertFalse(switch.isChecked)

        switch.performClick()
        answerPermission(main, Activity.RESULT_CANCELED)
        assertTrue(AppTestSupport.await(5) { !switch.isChecked && !GoogleFitHelper.isGoogleFitEnabled() })
        switch.performClick()
        answerPermission(main, Activity.RESULT_OK)
        assertTrue(AppTestSupport.await(5) { switch.isChecked && GoogleFitHelper.isGoogleFitEnabled() })
        switch.performClick()
        assertTrue(AppTestSupport.await(5) { !switch.isChecked && !GoogleFitHelper.isGoogleFitEnabled() })
    }

    /** Job 74: a fully watched video with Fit on asks Google for the Fit permission and, granted, saves the workout as yoga and meditation (om_factor %) segments. */
    @Test
    fun job74_saveWorkoutToGoogleFit() {
        val before = SessionsClient.testInsertedSessions().size
        val (main, player) = startPlayback()
        GoogleFitHelper.setGoogleFitEnabled(true)
        // the app's developer switch "watched 100 %": no real 45 minutes of playback here
        KoinJavaComponent.get<ISettingsRepository>(ISettingsRepository::class.java).setNotificationsValueForKey(SettingsConstants.DEBUG_WATCH_100_PERCENT_ID, true)
        player.findViewById<View>(R.id.closeButton).performClick()
        AppTestSupport.returnTo(main, player)
        // Google's sign-in screen: the user grants the Fit scopes, stored as play-services-auth does on success
        assertTrue(AppTestSupport.await(15) { shadowOf(main).peekNextStartedActivityForResult() != null })
        val scopes = setOf(Scope(DataType.TYPE_ACTIVITY_SEGMENT.readScope), Scope(DataType.TYPE_ACTIVITY_SEGMENT.writeScope))
        zbn.zbc(main).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignInAccount.zaa("1", null, "anna@example.com", "Anna", null, null, null, Long.MAX_VALUE / 2000, "1", scopes))
        try {
            answerPermission(main, Activity.RESULT_OK)
            assertTrue(AppTestSupport.await(10) { SessionsClient.testInsertedSessions().size > before })
        } finally {
            zbn.zbc(main).zbd()
        }
        val request = SessionsClient.testInsertedSessions().last()
        val session = request.session
        assertEquals(listOf("Yin für den Rücken", "102-${session.getEndTime(TimeUnit.MILLISECONDS)}", "yoga", 2700L), listOf(session.name, session.identifier, session.activity,
            session.getEndTime(TimeUnit.SECONDS) - session.getStartTime(TimeUnit.SECONDS)))
        // om_factor 20 % of 2700 s: 540 s of meditation at the end, 2160 s of yoga before
        val points = request.dataSets.single().dataPoints.map { Triple(it.activity, it.getStartTime(TimeUnit.SECONDS), it.getEndTime(TimeUnit.SECONDS)) }
        val end = session.getEndTime(TimeUnit.SECONDS)
        assertEquals(listOf(Triple("meditation", end - 540, end), Triple("yoga", end - 2700, end - 540)), points)
    }

    /** Job 75: the playback screen's Cast button looks for the app's receiver; with no Cast device it plays on the phone; a Cast session gets the video's stream, title and position and playback moves to the CastPlayer; its end brings playback back to ExoPlayer at the cast position. */
    @Test
    fun job75_castToChromecast() {
        val (_, player) = startPlayback()
        val cast = player.findViewById<MediaRouteButton>(R.id.mediaRouteButton)
        assertTrue(cast.routeSelector.hasControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845")))
        val playerView = player.findViewById<PlayerView>(R.id.playerView)
        val exo = playerView.player as ExoPlayer
        val m3u = "http://127.0.0.1:18765/api/v1/video_versions/1021/m3u"
        assertTrue(exo.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith(m3u))
        assertTrue(AppTestSupport.await(5) { exo.playWhenReady })
        val position = exo.currentPosition

        // a Cast device accepts the app's receiver: the video's redirected stream goes to it
        val sessions = CastContext.getSharedInstance(player).sessionManager
        sessions.testStartSession()
        val receiver = sessions.currentCastSession!!.remoteMediaClient!!
        assertEquals("http://127.0.0.1:18765/media/version/1021/index.m3u8", receiver.mediaInfo!!.contentId)
        assertEquals("Yin für den Rücken", receiver.mediaInfo!!.metadata!!.getString(MediaMetadata.KEY_TITLE))
        assertEquals(position, receiver.approximateStreamPosition)
        assertTrue(playerView.player is CastPlayer)
        assertTrue(AppTestSupport.await(10) { playerView.defaultArtwork != null })
        assertTrue(exo.currentMediaItem == null)

        // the receiver has played on meanwhile
        val castPosition = receiver.approximateStreamPosition
        assertTrue(castPosition > position)
        sessions.testEndSession()
        assertTrue(playerView.player === exo)
        assertTrue(exo.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith(m3u))
        assertEquals(castPosition, exo.currentPosition)
    }

    /** With a pass: Anna's category row "Yin für den Rücken", its sheet's play button, the playback screen playing. */
    private fun startPlayback(): Pair<Activity, Activity> {
        backend.grantPass("anna@example.com", Duration.ofDays(30))
        val main = AppTestSupport.startApp("anna@example.com", "anna-pass-1", 60) {
            it is MainActivity && "Hello Anna!" in AppTestSupport.texts(it.window.decorView)
        }
        AppTestSupport.refreshKoinLazies("de.alvenor.videoapp.settings.util.helpers.SettingsDebugHelper", "de.alvenor.videoapp.googlefit.helpers.GoogleFitHelper", "de.alvenor.videoapp.googlefit.models.GoogleFitSessionModel")
        AppTestSupport.idle(1000)
        main.findViewById<View>(R.id.sectionTitle).performClick()
        assertTrue(AppTestSupport.await(10) { find(main.window.decorView, "Sanfte Praxis") != null })
        click(main.window.decorView, "Sanfte Praxis")
        assertTrue(AppTestSupport.await(10) { find(main.window.decorView, "Yin für den Rücken") != null })
        var row = find(main.window.decorView, "Yin für den Rücken")!!
        while (row.id != R.id.cv_root) row = row.parent as View
        row.performClick()
        val sheet = { (main as FragmentActivity).supportFragmentManager.fragments.firstOrNull { it is VideoDetailsBottomSheetFragment }?.view }
        assertTrue(AppTestSupport.await(10) { sheet()?.let { "Yin für den Rücken" in AppTestSupport.texts(it) } == true })
        sheet()!!.findViewById<View>(R.id.playButton).performClick()
        val player = AppTestSupport.follow(main, 15) { it is VideoPlaybackActivity }
        assertTrue(player is VideoPlaybackActivity)
        assertTrue(AppTestSupport.await(15) { player.findViewById<PlayerView>(R.id.playerView).player?.currentMediaItem != null })
        return main to player
    }

    private fun startBen(): FragmentActivity {
        val main = AppTestSupport.startApp("ben@example.com", "ben-pass-1", 60) {
            it is MainActivity && "Hello Ben!" in AppTestSupport.texts(it.window.decorView)
        }
        assertTrue(main is MainActivity)
        AppTestSupport.refreshKoinLazies("de.alvenor.videoapp.settings.util.helpers.SettingsDebugHelper", "de.alvenor.videoapp.googlefit.helpers.GoogleFitHelper", "de.alvenor.videoapp.googlefit.models.GoogleFitSessionModel")
        AppTestSupport.idle(1500)
        return main as FragmentActivity
    }

    /** Google's permission screen, started by the app, answers as the user chose. */
    private fun answerPermission(main: Activity, result: Int) {
        assertTrue(AppTestSupport.await(5) { shadowOf(main).peekNextStartedActivityForResult() != null })
        val request = shadowOf(main).nextStartedActivityForResult
        assertTrue(request.intent.toString(), request.intent.component?.packageName == main.packageName || request.intent.`package` != null)
        shadowOf(main).receiveResult(request.intent, result, Intent())
    }

    private fun settings(): View? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView

    private fun click(root: View, text: String) {
        var view: View? = find(root, text)
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
    }
}
