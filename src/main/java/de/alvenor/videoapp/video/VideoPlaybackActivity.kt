/*
 * Plays one video either on the device through ExoPlayer or on a Chromecast through CastPlayer,
 * and moves playback between the two as cast sessions come and go. In onResume the video is loaded
 * by id and handed to the presenter. The presenter then reports back through the ViewContract
 * callbacks. onInitializePlayerAndPlayVideoSuccess builds both players and the media source and,
 * for streamed videos, resolves the redirect URL first. onPlayVideoSuccess then carries the
 * position and play state from the outgoing player to the chosen one. A one-second timer counts
 * active viewing time, which is reported when the user closes the screen, goes back or the video
 * ends. onPause releases the ExoPlayer and unbinds the presenter, while the CastPlayer survives
 * until onDestroy.
 */
package de.alvenor.videoapp.video

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ProgressBar

import androidx.mediarouter.app.MediaRouteButton

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.firebase.perf.network.FirebasePerfUrlConnection

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.activities.ABaseActivity
import de.alvenor.videoapp.global.command.video.WatchedVideoCommand
import de.alvenor.videoapp.global.helper.ActivityHelper
import de.alvenor.videoapp.global.helper.MessageBannerHelper
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.util.IWebImageProvider
import de.alvenor.videoapp.programs.events.VideoWatchedEvent
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.video.viewModel.VideoDetailViewModel

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent

/**
 * Implements SessionAvailabilityListener so the CastPlayer can switch playback when a cast session
 * appears or disappears, and ViewContract so the presenter can drive the player setup.
 */
class VideoPlaybackActivity : ABaseActivity(), SessionAvailabilityListener,
    VideoPlaybackPresenter.ViewContract {
    companion object {
        private val TAG = VideoPlaybackActivity::class.java.name
        /**
         * Period of the timer in milliseconds; each tick adds viewing time only while the current
         * player is actually playing.
         */
        const val PERIOD_ON_EVERY_SECOND = 1000L

        /**
         * The context must be an Activity, because the cast throws otherwise. The passed bundle is
         * changed in place: pageProperties and, for a user program, the program ids are added
         * before it becomes the intent's extras.
         */
        fun navToThis(context: Context, bundle: Bundle) {
            val activity = context as Activity
            val breadcrumb = bundle.getStringArrayList("video_breadcrumb")
            val currentScreen = bundle.getString("video_id")
            val userProgram = bundle.getParcelable<Parcelable>("video_user_program") as? UserProgramVO
            // getInt returns 0 when the key is absent, so the unit lookup below then matches a
            // unit whose index is 0.
            val unitIndex = bundle.getInt("video_user_program_unit_index")
            // The last argument is true only when the bundle carried a UserProgramVO.
            val pageProperties = PageProperties(ViewstatesFactory.ViewstateType.Videoplayer,
                breadcrumb, currentScreen, userProgram != null)
            bundle.putParcelable("pageProperties", pageProperties)

            val intent = Intent(context, VideoPlaybackActivity::class.java)
            // With SINGLE_TOP and CLEAR_TOP, an instance already in the task is brought to the
            // front with the activities above it cleared, instead of a second instance being
            // stacked.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (userProgram != null) {
                userProgram.programID?.let {
                    bundle.putInt("video_program_id", it)
                }
                userProgram.programUserId?.let {
                    bundle.putInt("video_user_program_unit_id", it)
                }
                // Takes the first unit whose videos list is non-null and whose index equals
                // unitIndex. With unitIndex 2 and units indexed 1 and 2, both having videos, the
                // unit with index 2 is chosen and its id is stored.
                val programUnit = userProgram.program?.units?.firstOrNull { unit ->
                    val matchingVideos = unit.videos?.filter { video ->
                        currentScreen != null && video.id == currentScreen.toIntOrNull()
                    }
                    matchingVideos != null && unit.index == unitIndex
                }
                programUnit?.id?.let {
                    bundle.putInt("video_program_unit_id", it)
                }
            }
            intent.putExtras(bundle)
            activity.startActivity(intent)
        }
    }

    // Activity lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the helper redirects to onboarding, the layout and Chromecast setup below are
        // skipped.
        if (ActivityHelper.switchToOnboardingActivityIfNeeded(this)) {
            return
        }

        setContentView(R.layout.activity_video_playback)
        findViewById<PlayerView>(R.id.playerView).apply {
            // The close button is looked up inside the PlayerView, so it must be part of the
            // player view's own layout. Watched tracking is sent only once the video has been
            // loaded.
            findViewById<View>(R.id.closeButton).setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                if (videoVO != null) {
                    doWatchedVideoTracking()
                }
                finish()
            }
        }

        // initialize Chromecast
        initializeChromecast()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUi()
        // Added here and removed again in releasePlayer, which runs from onPause, so the listener
        // is registered only while the screen is in the foreground.
        mSessionManager.addSessionManagerListener(
            mSessionManagerListener,
            CastSession::class.java
        )

        // The receiver is created on every resume and unregistered in onPause, so at most one is
        // registered at a time.
        val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        connectionReceiver = ConnectionReceiver().also {
            registerReceiver(it, intentFilter)
        }

        // finish() runs when the extras hold no video_id and also when getVideoForId returns null,
        // because the let block then yields null.
        intent.extras?.getString("video_id")?.let {

            viewModel.getVideoForId(this, it)
                ?.onSuccess { task ->
                    videoVO = task.result

                    // When video_current_position is missing from the extras, getInt yields 0, so
                    // playback starts at the beginning.
                    videoVO?.let { video ->
                        videoPlaybackPresenter.bind(
                            viewContract = this,
                            videoVO = video,
                            intent.extras?.getLong("video_version_id"),
                            intent.extras?.getInt("video_current_position")
                                ?.toLong() ?: playbackPosInMs
                        )
                        // Starts the presenter's setup; playback itself begins in the ViewContract
                        // callbacks below.
                        videoPlaybackPresenter.initializePlayerAndPlayVideo()
                    }
                }
        } ?: run {
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        exoPlayer?.apply {
            // Saves the position before releasePlayer destroys the player, so a later resume can
            // continue from it.
            videoPlaybackPresenter.remindPlayerPosition(currentPosition, currentWindowIndex)
        }
        connectionReceiver?.let {
            unregisterReceiver(it)
        }
        connectionReceiver = null
        // The player is released before the presenter is unbound, so the position the release
        // hands to the presenter still reaches it.
        releasePlayer()
        videoPlaybackPresenter.unbind()
    }

    override fun onDestroy() {
        // The CastPlayer is kept across pause and resume and released only here. Its availability
        // listener is cleared first, so no switch callback reaches the finishing activity.
        castPlayer?.apply {
            setSessionAvailabilityListener(null)
            removeListener(componentListener)
            release()
        }
        castPlayer = null
        super.onDestroy()
    }

    override fun onBackPressed() {

        if (videoVO != null) {
            doWatchedVideoTracking()
        }

        super.onBackPressed()
    }

    /**
     * A cast session becoming available moves playback to the Chromecast.
     */
    override fun onCastSessionAvailable() {
        videoPlaybackPresenter.playVideo(VideoPlaybackPresenter.PlayerType.CHROMECAST, imageLoader)
    }

    /**
     * Losing the cast session moves playback back to the local ExoPlayer.
     */
    override fun onCastSessionUnavailable() {
        videoPlaybackPresenter.playVideo(VideoPlaybackPresenter.PlayerType.EXO_PLAYER, imageLoader)
    }

    override fun onInitializePlayerAndPlayVideoSuccess(
        videoUrl: String,
        mediaVideoUri: Uri,
        hasDownloadedVersion: Boolean
    ) {
        hideSystemUi()

        // The timer runs on its own background thread, so each tick posts onEverySecond to the UI
        // thread, where the player is read. The timer is cancelled in releasePlayer.
        Timer("VideoPlaybackTimer", false).also {
            onEverySecondTimer = it
        }.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread(Runnable {
                    onEverySecond()
                })
            }
        }, 0, PERIOD_ON_EVERY_SECOND)

        val renderersFactory = DefaultRenderersFactory(/* context= */this)

        // A new ExoPlayer is built on each successful initialization, because releasePlayer nulls
        // it on every pause.
        exoPlayer = ExoPlayer.Builder(this, renderersFactory).build().apply {
            addListener(componentListener)
        }

        // The existing CastPlayer is reused if one is present; otherwise a new one is created and
        // registered for session availability and state changes.
        castPlayer = castPlayer ?: CastPlayer(castContext).apply {
            setSessionAvailabilityListener(this@VideoPlaybackActivity)
            addListener(componentListener)
        }

        // view attached
        findViewById<PlayerView>(R.id.playerView).apply {
            player = exoPlayer
        }

        // exoplayer media source
        mediaSource = buildMediaSource(mediaVideoUri, hasDownloadedVersion)

        // get redirect url
        if (!hasDownloadedVersion) {
            GetRedirectUrlAsyncTask(object : GetRedirectUrlAsyncTask.IRedirectUrlTask {
                override fun onRedirectUrlTaskComplete(redirectUrl: String) {
                    videoPlaybackPresenter.saveRedirectUrl(redirectUrl)
                    videoPlaybackPresenter.playVideo(
                        playerType =
                        if (mSessionManager.currentCastSession?.remoteMediaClient == null) {
                            VideoPlaybackPresenter.PlayerType.EXO_PLAYER
                        } else {
                            VideoPlaybackPresenter.PlayerType.CHROMECAST
                        },
                        imageLoader = imageLoader
                    )
                }
            }, Uri.parse(videoUrl)).execute()
        } else {
            videoPlaybackPresenter.playVideo(
                playerType =
                if (mSessionManager.currentCastSession?.remoteMediaClient == null) {
                    VideoPlaybackPresenter.PlayerType.EXO_PLAYER
                } else {
                    VideoPlaybackPresenter.PlayerType.CHROMECAST
                },
                imageLoader = imageLoader
            )
        }
    }

    override fun onPlayVideoSuccess(
        playerType: VideoPlaybackPresenter.PlayerType,
        currentWindow: Int,
        mediaQueueItem: MediaQueueItem?,
        mediaRedirectUrl: String?,
        hasDownloadedVersion: Boolean
    ) {
        // Hand-off from the player that was active. A running video passes on its position and
        // play state. An ended one resets the position to TIME_UNSET and does not autoplay. The
        // old player is then stopped and emptied.
        currentPlayer?.apply {
            if (playbackState != Player.STATE_ENDED) {
                playbackPosInMs = currentPosition
                this@VideoPlaybackActivity.playWhenReady = this.playWhenReady
            } else {
                playbackPosInMs = C.TIME_UNSET
                this@VideoPlaybackActivity.playWhenReady = false
            }
            currentPlayer?.stop()
            currentPlayer?.clearMediaItems()
        }

        if (playerType == VideoPlaybackPresenter.PlayerType.CHROMECAST) {

            currentPlayer = castPlayer
            findViewById<PlayerView>(R.id.playerView).apply {
                player = castPlayer
                // A negative timeout keeps the controls visible for the whole cast session.
                controllerShowTimeoutMs = -1
                showController()

                // Artwork is fetched off the main thread, since network I/O is not allowed there,
                // and set on it. Any failure only loses the artwork.
                val thread = Thread {
                    try {
                        val drawable = getDrawableFromUrl(videoVO?.imageUrl)
                        post { defaultArtwork = drawable }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                thread.start()
            }

            // With a saved redirect URL and a queue item, the media is loaded directly on the
            // remote client, using the saved position and play state. Without a URL, and only
            // while connected, the URL is resolved first and Chromecast playback is requested
            // again.
            if (mediaRedirectUrl != null) {
                mediaQueueItem?.let { mediaItem ->
                    val mediaInfo = mediaItem.media
                    mediaInfo?.let { media ->
                        val remoteMediaClient = mSessionManager.currentCastSession?.remoteMediaClient
                        remoteMediaClient?.load(
                            MediaLoadRequestData.Builder()
                                .setMediaInfo(media)
                                .setAutoplay(playWhenReady)
                                .setCurrentTime(playbackPosInMs)
                                .build()
                        )
                    }
                }
            } else {
                if (connectivityModel.isConnected()) {
                    GetRedirectUrlAsyncTask(
                        object : GetRedirectUrlAsyncTask.IRedirectUrlTask {
                            override fun onRedirectUrlTaskComplete(redirectUrl: String) {
                                videoPlaybackPresenter.saveRedirectUrl(redirectUrl)
                                videoPlaybackPresenter.playVideo(
                                    VideoPlaybackPresenter.PlayerType.CHROMECAST,
                                    imageLoader
                                )
                            }
                        },
                        Uri.parse(videoPlaybackPresenter.getPlainVideoUrl())
                    ).execute()
                }
            }
        } else {
            // Local branch: the ExoPlayer becomes the current player with the media source built
            // during initialization; nothing happens if the ExoPlayer has already been released.
            exoPlayer?.apply {
                currentPlayer = this
                setMediaSource(mediaSource)

                findViewById<PlayerView>(R.id.playerView).apply {
                    player = currentPlayer
                    // Local controls hide again after 5000 ms without interaction.
                    controllerShowTimeoutMs = 5000
                }

                // Seeks to the window and position taken from the previous player; TIME_UNSET
                // means the default start position.
                seekTo(currentWindow, playbackPosInMs)
                playWhenReady = playWhenReady
                prepare()

                // Starts playback 300 ms later on the main thread. The call is skipped if the
                // ExoPlayer was released in the meantime.
                Handler(Looper.getMainLooper()).postDelayed({
                    exoPlayer?.play()
                }, 300)
            }
        }
    }

    /**
     * Blocking network call, so it must run off the main thread. A null url makes URL() throw
     * MalformedURLException. A connection that is not HTTP, or data that BitmapFactory cannot
     * decode, gives a drawable with no bitmap.
     */
    @Throws(MalformedURLException::class, IOException::class)
    fun getDrawableFromUrl(url: String?): BitmapDrawable {
        val urlc = URL(url).openConnection().let {
            FirebasePerfUrlConnection.instrument(
                it
            )
        } as? HttpURLConnection
        var bmp: Bitmap? = null
        if (urlc != null) {
            try {
                urlc.setRequestProperty("User-agent", "Mozilla/4.0")
                urlc.connect()
                bmp = urlc.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                // Disconnects even when connecting or decoding throws.
                urlc.disconnect()
            }
        }
        // Uses the system resources' density, not the activity's.
        return BitmapDrawable(Resources.getSystem(), bmp)
    }

    override fun onFinishPlayer() {
        finish()
    }

    override fun updatePageViewTracking() {
        // Each kind of tracking is sent only when pageProperties carries a value for it.
        pageProperties?.pageViewTracking?.let { track ->
            trackPage(track, javaClass.simpleName)
        }
        pageProperties?.leanplumState?.let { state ->
            trackState(state)
        }
    }

    // private
    private fun initializeChromecast() {
        val mMediaRouteButton = findViewById<MediaRouteButton>(R.id.mediaRouteButton)
        CastButtonFactory.setUpMediaRouteButton(applicationContext, mMediaRouteButton)

        // mSessionManager and castContext are lateinit; onResume and later calls need this to have
        // run first in onCreate.
        mSessionManager = CastContext.getSharedInstance(applicationContext).sessionManager
        castContext = CastContext.getSharedInstance(applicationContext)
    }

    /**
     * Cancels the one-second timer, removes the session listener, stores the ExoPlayer position
     * with the presenter and frees the player. The CastPlayer is left untouched.
     */
    private fun releasePlayer() {
        onEverySecondTimer?.cancel()
        onEverySecondTimer = null

        mSessionManager.removeSessionManagerListener(
            mSessionManagerListener,
            CastSession::class.java
        )
        exoPlayer?.apply {
            videoPlaybackPresenter.remindPlayerPosition(currentPosition, currentWindowIndex)
            removeListener(componentListener)
            release()
        }
        exoPlayer = null
    }

    /**
     * Called on resume and again after player setup, so the bars stay hidden; with
     * IMMERSIVE_STICKY they return only briefly on a swipe.
     */
    private fun hideSystemUi() {
        findViewById<PlayerView>(R.id.playerView).systemUiVisibility =
            View.SYSTEM_UI_FLAG_LOW_PROFILE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    // region listener
    internal fun onEverySecond() {
        currentPlayer?.apply {
            if (playWhenReady && playbackState == Player.STATE_READY) {
                videoPlaybackPresenter.incrementVideoWorkoutDuration()
            }
        }
    }

    /**
     * Collects the values for the watched-video command and always posts a VideoWatchedEvent, even
     * when no command runs because videoVO is null. The ENDED state calls this without the videoVO
     * check used by the close button and back.
     */
    private fun doWatchedVideoTracking() {

        val currentPosition = currentPlayer?.currentPosition
        val properties = Bundle()

        videoPlaybackPresenter.trackingValues.let { trackingValues ->
            trackingValues.videoId?.let {
                properties.putString("video_id", it)
            }
            trackingValues.videoVersionId?.let {
                properties.putString("video_version_id", it)
            }
            // The workout duration is capped at the video duration: duration 120 with 150 counted
            // gives 120.
            if (trackingValues.duration != null) {
                properties.putInt("video_duration", trackingValues.duration)
                properties.putInt(
                    "video_workout_duration",
                    minOf(trackingValues.duration, trackingValues.videoWorkoutDuration)
                )
            }
            currentPosition?.let {
                // Milliseconds are converted to whole seconds: 65,400 ms becomes 65.
                TimeUnit.MILLISECONDS.toSeconds(it).also { pos ->
                    properties.putLong("video_current_position", pos)
                }
            }
            pageProperties?.breadcrumb?.let {
                properties.putStringArrayList("video_breadcrumb", it)
            } // breadcrumb
            // let does not change this, so the identity hash of the activity instance serves as
            // the session id.
            properties.putInt("video_session_id", System.identityHashCode(this))
            // Each program id is 0 when the launch bundle lacked it, since getInt defaults to 0.
            intent.extras?.let {
                properties.putInt(
                    "video_program_id",
                    it.getInt("video_program_id")
                )
            }
            intent.extras?.let {
                properties.putInt(
                    "video_user_program_unit_id",
                    it.getInt("video_user_program_unit_id")
                )
            }
            intent.extras?.let {
                properties.putInt(
                    "video_program_unit_id",
                    it.getInt("video_program_unit_id")
                )
            }

            videoVO?.let {
                WatchedVideoCommand(this, properties, it).execute()
            }
        }
        EventBus.getDefault().post(VideoWatchedEvent())
    }


    /**
     * Downloaded videos are read as a progressive stream through DefaultDataSource, which also
     * handles local URIs. Streamed ones are read as HLS over HTTP with 30-second connect and read
     * timeouts and the app's user agent. The metadata falls back to empty strings when videoVO is
     * null.
     */
    private fun buildMediaSource(uri: Uri, hasDownloadedVersion: Boolean): MediaSource {
        val userAgent = Util.getUserAgent(this, applicationInfo.packageName)

        val mediaMetadata = MediaMetadata.Builder()
            .setTitle(videoVO?.title ?: "")
            .setSubtitle(videoVO?.targetString ?: "")
            .setDescription(videoVO?.targetString ?: "")
            .setIsPlayable(true)
            .apply {
                videoVO?.imageUrl?.let {
                    this.setArtworkUri(Uri.parse(it))
                }
            }
            .build()

        val mediaItem = MediaItem.Builder()
            .setUri(uri)
            .setMimeType(MimeTypes.VIDEO_UNKNOWN)
            .setMediaMetadata(mediaMetadata)
            .build()

        return if (hasDownloadedVersion) {
            val defaultHttpSourceFactory = DefaultDataSource.Factory(applicationContext)
            val dataSourceFactory =
                DefaultDataSource.Factory(applicationContext, defaultHttpSourceFactory)
            return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        } else {
            val httpSourceFactory = DefaultHttpDataSource.Factory().apply {
                setConnectTimeoutMs(30000)
                setReadTimeoutMs(30000)
                setUserAgent(userAgent)
            }
            val dataSourceFactory = DefaultDataSource.Factory(this, httpSourceFactory)
            HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        }
    }

    /**
     * True only when the current cast session's remote media client reports idle reason 1; false
     * when there is no session or no client.
     */
    private fun isCastPlayerStateEnded(): Boolean {
        mSessionManager.currentCastSession?.remoteMediaClient?.let {
            return 1 == it.idleReason
        }
        return false
    }
    // endregion

    // region inner classes
    private inner class SessionManagerListenerImpl : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) {
            Log.d("SessionManagerListener", "onSessionStarting")
        }

        override fun onSessionStarted(session: CastSession, sessionId: String) {
            Log.d("SessionManagerListener", "onSessionStarted")
        }

        override fun onSessionStartFailed(session: CastSession, error: Int) {
            Log.d("SessionManagerListener", "onSessionStartFailed")
        }

        override fun onSessionEnding(session: CastSession) {
            Log.d("SessionManagerListener", "onSessionEnding")

            // Keeps the approximate remote position so local playback can continue there;
            // TIME_UNSET when no remote client is left.
            playbackPosInMs =
                mSessionManager.currentCastSession?.remoteMediaClient?.approximateStreamPosition
                    ?: C.TIME_UNSET
        }

        override fun onSessionEnded(session: CastSession, error: Int) {
            Log.d("SessionManagerListener", "onSessionEnded")
        }

        override fun onSessionResuming(session: CastSession, sessionId: String) {
            Log.d("SessionManagerListener", "onSessionResuming")
        }

        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            Log.d("SessionManagerListener", "onSessionResumed")
        }

        override fun onSessionResumeFailed(session: CastSession, error: Int) {
            Log.d("SessionManagerListener", "onSessionResumeFailed")
        }

        override fun onSessionSuspended(session: CastSession, reason: Int) {
            Log.d("SessionManagerListener", "onSessionSuspended")
        }
    }

    /**
     * The same instance listens to both the ExoPlayer and the CastPlayer, so state changes from
     * either drive the progress bar and the end of the screen.
     */
    inner class ComponentListener : Player.Listener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

            findViewById<PlayerView>(R.id.playerView).apply {
                this@VideoPlaybackActivity.findViewById<ProgressBar>(R.id.progressBar).apply {
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            // An idle player closes the screen only when the cast client reports
                            // the idle reason checked in isCastPlayerStateEnded; a local idle
                            // state is ignored.
                            if (isCastPlayerStateEnded()) {
                                finish()
                            }
                        }
                        Player.STATE_BUFFERING -> {
                            visibility = View.VISIBLE
                        }
                        Player.STATE_READY -> {
                            visibility = View.GONE
                        }
                        Player.STATE_ENDED -> {
                            // Tracking runs before finish, while the current player's position is
                            // still readable.
                            doWatchedVideoTracking()

                            finish()
                        }
                        else -> {
                            Log.d(TAG, "UNKNOWN_STATE " + playbackState)
                        }
                    }
                }
            }

            if (playWhenReady && playbackState == Player.STATE_READY) {
                Log.d(TAG, "currently playing")
                findViewById<PlayerView>(R.id.playerView).apply {
                    // The screen is kept on once playback starts; this listener never turns it off
                    // again.
                    keepScreenOn = true
                }
            } else {
                Log.d(TAG, "currently pausing")
            }
        }
    }

    inner class ConnectionReceiver : BroadcastReceiver() {
        override fun onReceive(p0: Context?, p1: Intent?) {
            // No active network counts the same as a disconnected one.
            networkInfo?.let {
                if (it.isConnected()) {
                    // The restored banner shows only on a change from disconnected to connected.
                    if (!previousConnectionStatus) {
                        MessageBannerHelper.notifyConnectionRestored(this@VideoPlaybackActivity)
                    }
                    previousConnectionStatus = true

                    // Each broadcast that reports a connection requests ExoPlayer playback.
                    videoPlaybackPresenter.playVideo(
                        playerType = VideoPlaybackPresenter.PlayerType.EXO_PLAYER,
                        imageLoader = imageLoader
                    )
                } else {
                    MessageBannerHelper.notifyNoConnection(this@VideoPlaybackActivity)
                    previousConnectionStatus = false
                }
            } ?: run {
                MessageBannerHelper.notifyNoConnection(this@VideoPlaybackActivity)
                previousConnectionStatus = false
            }
        }
    }

    val networkInfo: NetworkInfo?
        get() {
            val connectivityManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return connectivityManager.activeNetworkInfo
        }
    // endregion

    // region properties
    private lateinit var castContext: CastContext
    private lateinit var mSessionManager: SessionManager
    private val mSessionManagerListener: SessionManagerListenerImpl = SessionManagerListenerImpl()

    private var exoPlayer: ExoPlayer? = null
    private lateinit var mediaSource: MediaSource
    private var castPlayer: CastPlayer? = null
    /**
     * Points to whichever player last received media in onPlayVideoSuccess; it is read for
     * tracking, ticks and the hand-off.
     */
    private var currentPlayer: Player? = null
    private val componentListener = ComponentListener()
    private var videoVO: FirestoreVideoVO? = null

    private var onEverySecondTimer: Timer? = null
    /**
     * TIME_UNSET means no saved position; it is filled from the outgoing player or the ending cast
     * session.
     */
    var playbackPosInMs: Long = C.TIME_UNSET
    /**
     * Carries the play state across a switch between players.
     */
    var playWhenReady: Boolean = true
    private val videoPlaybackPresenter = VideoPlaybackPresenter()
    /**
     * Starts as true, so the first connected broadcast shows no restored banner.
     */
    private var previousConnectionStatus = true
    private var connectionReceiver: ConnectionReceiver? = null

    /**
     * Injected lazily through Koin, on first use.
     */
    private val imageLoader: IWebImageProvider by KoinJavaComponent.inject(IWebImageProvider::class.java)
    private val connectivityModel: IConnectivityModel by KoinJavaComponent.inject(IConnectivityModel::class.java)

    private val viewModel: VideoDetailViewModel by viewModel()
    // endregion
}
