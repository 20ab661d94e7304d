/*
 * Holds the playback state of one video and reports results to a bound view through ViewContract.
 * bind stores the view and the video, picks the version matching the given id and tells the view
 * to finish when none is found. initializePlayerAndPlayVideo hands the view a streaming URL and a
 * local or remote media URI; playVideo later hands over the stored window index and, once
 * saveRedirectUrl has run, a Cast queue item built for that redirect URL. The view must be bound
 * before these calls, since every callback goes through the nullable viewContract, and unbind
 * silences them.
 */
package de.alvenor.videoapp.video

import android.net.Uri
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.common.images.WebImage
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.model.vo.TrackingValuesVO
import de.alvenor.videoapp.global.model.vo.VideoVersionVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.util.IWebImageProvider
import java.io.File
import org.koin.java.KoinJavaComponent

class VideoPlaybackPresenter {
    enum class PlayerType {
        CHROMECAST,
        EXO_PLAYER
    }

    /**
     * Null until bind and again after unbind; every view callback is skipped while it is null.
     */
    private var viewContract: ViewContract? = null
    /**
     * Start position from bind, zero when none was given, and overwritten by remindPlayerPosition.
     */
    private var playbackPosition: Long? = null
    /**
     * Window index stored by remindPlayerPosition and passed back to the view in playVideo.
     */
    private var currentWindow: Int = 0
    /**
     * Set by saveRedirectUrl; playVideo builds a Cast queue item only once this is non-null.
     */
    private var mediaRedirectUrl: String? = null
    /**
     * Counts calls to incrementVideoWorkoutDuration and is reported through trackingValues.
     */
    private var videoWorkoutDuration = 0

    /**
     * [ISessionModel] provide API authentication methods.
     */
    private val mSessionModel: ISessionModel by KoinJavaComponent.inject(ISessionModel::class.java)

    /**
     * Video version video metadata used to retrieve manifest URL and Video ID
     */
    var videoVersionVO: VideoVersionVO? = null
    var videoVO: FirestoreVideoVO? = null

    interface ViewContract {
        fun onInitializePlayerAndPlayVideoSuccess(videoUrl: String, mediaVideoUri: Uri, hasDownloadedVersion: Boolean)
        fun onPlayVideoSuccess(playerType: PlayerType,
                               currentWindow: Int,
                               mediaQueueItem: MediaQueueItem?,
                               mediaRedirectUrl: String?,
                               hasDownloadedVersion: Boolean)

        fun onFinishPlayer()
    }

    /**
     * The view is stored before saveVideoPlayerParams runs so that its onFinishPlayer call reaches
     * this view when no version matches.
     */
    fun bind(viewContract: ViewContract, videoVO: FirestoreVideoVO, videoVersionId: Long?, videoPlaybackPosition: Long?) {
        this.viewContract = viewContract
        this.videoVO = videoVO
        saveVideoPlayerParams(videoVO, videoVersionId, videoPlaybackPosition)
    }

    fun unbind() {
        viewContract = null
    }

    /**
     * The URL and URI are computed on each call from the current version and session state, so
     * they follow a changed subscription or download.
     */
    fun initializePlayerAndPlayVideo() {
        viewContract?.onInitializePlayerAndPlayVideoSuccess(
                videoUrl = getPlainVideoUrl(),
                mediaVideoUri = getMediaUri(),
                hasDownloadedVersion = hasDownloadedVersion()
        )
    }

    fun playVideo(playerType: PlayerType, imageLoader: IWebImageProvider) {
        // Without a saved redirect URL the view receives null for both the queue item and the URL.
        val mediaQueueItem = if (mediaRedirectUrl != null) buildMediaQueueItem(mediaRedirectUrl!!, imageLoader) else null
        viewContract?.onPlayVideoSuccess(
                playerType = playerType,
                currentWindow = currentWindow,
                mediaQueueItem = mediaQueueItem,
                mediaRedirectUrl = mediaRedirectUrl,
                hasDownloadedVersion = hasDownloadedVersion()
        )
    }

    fun remindPlayerPosition(playbackPosition: Long, currentWindowIndex: Int) {
        this.playbackPosition = playbackPosition
        currentWindow = currentWindowIndex
    }

    fun saveRedirectUrl(redirectUrl: String) {
        this.mediaRedirectUrl = redirectUrl
    }

    fun incrementVideoWorkoutDuration() {
        videoWorkoutDuration++
    }

    /**
     * Built fresh on each read; an unbound video or version turns its id into the text null, since
     * toString on a null value gives that text.
     */
    val trackingValues: TrackingValuesVO
        get() = TrackingValuesVO(
            videoId = videoVO?.videoId.toString(),
            videoVersionId = videoVersionVO?.videoVersionId.toString(),
            duration = videoVersionVO?.duration,
            videoWorkoutDuration = videoWorkoutDuration
        )

    /**
     * Resolves the video version and the start position; finishes the player when no matching version exists.
     */
    private fun saveVideoPlayerParams(videoVO: FirestoreVideoVO, videoVersionId: Long?, videoPlaybackPosition: Long?) {
        // A null id leaves any version chosen by an earlier bind in place; a given id is looked up
        // as text among the video's versions.
        if (videoVersionId != null) {
            this.videoVersionVO = videoVO.versionWithId(videoVersionId.toString())
        }
        // A missing position makes playback start at zero.
        this.playbackPosition = videoPlaybackPosition ?: 0L

        // If [videoVersionVO] is not defined finish the Player and error has happened
        if (videoVersionVO == null) {
            viewContract?.onFinishPlayer()
        }
    }

    /**
     * Builds media queue item for the chromecast player.
     *
     * @param url redirect url.
     */
    private fun buildMediaQueueItem(url: String, imageLoader: IWebImageProvider): MediaQueueItem {
        val movieMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
        // Title and subtitle are put into the metadata only when the video has them.
        videoVO?.title?.let { movieMetadata.putString(MediaMetadata.KEY_TITLE, it) }
        videoVO?.targetString?.let { movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, it) }
        // The image is added only when the provider returns a WebImage; a VerifyError or
        // IllegalArgumentException from parsing or loading is logged and the item is built without
        // an image.
        videoVO?.imageUrl?.let {
            try {
                val webImage = imageLoader.getWebImage(Uri.parse(it))
                if (webImage is WebImage) movieMetadata.addImage(webImage)
            } catch (e: VerifyError) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }

        val mediaInfo = MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_NONE)
                .setContentType("video/x-unknown")
                .setMetadata(movieMetadata)
                .build()

        return MediaQueueItem.Builder(mediaInfo).build()
    }

    private fun getMediaUri(): Uri {
        // A downloaded version with a file name plays from that local file, so a file name
        // /x/v.mp4 gives a file URI for it; otherwise the plain streaming URL is parsed.
        val mediaUri = if (hasDownloadedVersion()) {
            videoVersionVO?.downloadStatus?.fileName
        } else {
            null
        }

        return if (mediaUri == null) {
            Uri.parse(getPlainVideoUrl())
        } else Uri.fromFile(File(mediaUri))
    }

    /**
     * Construct video url that has to be playing in Exo Player: the full stream for users
     * with a valid subscription, otherwise the preview stream.
     *
     * @return constructed plain url.
     */
    fun getPlainVideoUrl() = if (!mSessionModel.hasValidAbo())
        /**
         * Without a valid subscription the preview playlist is used; either way the token is
         * appended, so url a/v.m3u8 and token t give a/v.m3u8?access_token=t, and a missing
         * version puts the text null before the query.
         */
        String.format("%s?access_token=%s", videoVersionVO?.previewM3uUrl, mSessionModel.accessToken())
    else
        String.format("%s?access_token=%s", videoVersionVO?.m3uUrl, mSessionModel.accessToken())


    /**
     * False when no version is bound.
     */
    private fun hasDownloadedVersion(): Boolean {
        return videoVersionVO?.hasDownloadedVersion() ?: false
    }
}
