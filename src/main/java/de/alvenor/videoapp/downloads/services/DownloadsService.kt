/*
 * Connects the app's video records to a library download manager, turning each video into a
 * one-file batch whose ID is the video ID and keeping the video's download status in step with the
 * batch. init builds the manager and storage root, and registerCallbacks then attaches the status
 * callback, which copies progress into the model, posts an update event and sends one completion
 * or failure tracking event. Start, delete, pause, resume and retry act on the batch found by
 * re-sanitising the video ID, and each sends a tracking event. Migration entry points rebuild
 * model records from batches that already exist.
 */
package de.alvenor.videoapp.downloads.services

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.novoda.downloadmanager.Batch
import com.novoda.downloadmanager.BatchFile
import com.novoda.downloadmanager.CompletedDownloadBatch
import com.novoda.downloadmanager.CompletedDownloadFile
import com.novoda.downloadmanager.DownloadBatchIdCreator
import com.novoda.downloadmanager.DownloadBatchStatus
import com.novoda.downloadmanager.DownloadBatchStatusCallback
import com.novoda.downloadmanager.DownloadManager
import com.novoda.downloadmanager.DownloadManagerBuilder
import com.novoda.downloadmanager.HttpClient
import com.novoda.downloadmanager.StorageRequirementRuleFactory
import com.novoda.downloadmanager.StorageRoot
import com.novoda.downloadmanager.StorageRootFactory

import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsService
import de.alvenor.videoapp.downloads.jobs.VersionOnePartialDownloadBatch
import de.alvenor.videoapp.downloads.models.DownloadsModel
import de.alvenor.videoapp.global.helper.CrashlyticsLogger
import de.alvenor.videoapp.global.model.vo.DownloadVersionVO
import de.alvenor.videoapp.global.model.vo.VideoVersionVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.downloads.VideoDownload
import de.alvenor.videoapp.global.tracking.TrackingHelper

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import org.greenrobot.eventbus.EventBus
import org.koin.java.KoinJavaComponent

class DownloadsService(
    private val mContext: Context,
    private val mDownloadsModel: IDownloadsModel,
    private val mSessionModel: ISessionModel
) : IDownloadsService {

    /**
     * Resolved lazily from the dependency container the first time a tracking event is sent.
     */
    private val trackingHelper: TrackingHelper by KoinJavaComponent.inject(TrackingHelper::class.java)

    /**
     * Every use goes through a safe call, so before init or setDownloadManager runs, downloads,
     * pauses and status queries do nothing and status lists come back empty.
     */
    @Volatile
    private var mDownloadManager: DownloadManager? = null

    /**
     * Set by init; every local file path and batch is built under this root, so init must run
     * before any download is started.
     */
    private var primaryStorageWithDownloadsSubpackage: StorageRoot? = null


    // Mirrors the batch progress into the video's download status and tracks completion or failure once
    private val callback = DownloadBatchStatusCallback { downloadBatchStatus ->
        val downloadBatchId = downloadBatchStatus.downloadBatchId.rawId().toInt()
        // Batch IDs are made from video IDs, so the raw ID parsed as Int finds the video again;
        // for example batch "42" maps to video 42. A non-numeric raw ID would throw
        // NumberFormatException.
        val video = mDownloadsModel.getDownloadedVideoData(downloadBatchId) ?: return@DownloadBatchStatusCallback
        val downloadedVersion = video.downloadedVersion() ?: return@DownloadBatchStatusCallback
        // Without a status object there is nowhere to store progress, so the update is dropped and
        // no event is posted.
        if (downloadedVersion.downloadStatus == null) return@DownloadBatchStatusCallback
        downloadedVersion.downloadStatus?.bytesTotalSize = downloadBatchStatus.bytesTotalSize()
        downloadedVersion.downloadStatus?.bytesDownloaded = downloadBatchStatus.bytesDownloaded()
        downloadedVersion.downloadStatus?.percentageDownloaded = downloadBatchStatus.percentageDownloaded()
        downloadedVersion.downloadStatus?.status = downloadBatchStatus.status().toRawValue()
        downloadedVersion.downloadStatus?.error = downloadBatchStatus.downloadError()
        // Posted on every callback, including repeated ones for a finished batch, so listeners see
        // each progress step.
        EventBus.getDefault().post(
            DownloadsModel.DownloadsModelEvent(
                DownloadsModel.DownloadsModelEvent.Type.UPDATE_BY_DOWNLOAD_BATCH_STATUS,
                video
            )
        )

        // isTracked is set only after a completion or failure event, so a batch that keeps
        // reporting DOWNLOADED or ERROR is tracked just once for this status object.
        if (downloadedVersion.downloadStatus?.isTracked == true) return@DownloadBatchStatusCallback

        if (video.downloadedVersion()?.downloadStatus?.status == DownloadBatchStatus.Status.DOWNLOADED.toRawValue()) {
            val params = HashMap<String, Any>()
            params["action"] = "complete"
            params["video-id"] = video.videoId
            params["video-version-id"] = video.downloadedVersion()?.videoVersionId ?: ""
            trackingHelper.trackMixpanelEvent("Download", params)
            downloadedVersion.downloadStatus?.isTracked = true
        }
        if (video.downloadedVersion()?.downloadStatus?.status == DownloadBatchStatus.Status.ERROR.toRawValue()) {
            val params = HashMap<String, Any>()
            params["action"] = "failed"
            params["video-id"] = video.videoId
            params["video-version-id"] = video.downloadedVersion()?.videoVersionId ?: ""
            trackingHelper.trackMixpanelEvent("Download", params)
            downloadedVersion.downloadStatus?.isTracked = true
        }
    }

    override fun addCompletedDownloadBatchFromMigration(completedDownloadBatch: CompletedDownloadBatch) {
        // Migrated batches keep the video ID as their batch ID, which lets the model lookup below
        // find the video.
        val downloadBatchId = completedDownloadBatch.downloadBatchId().rawId().toInt()
        // Only the first completed file is used, since each video batch holds a single file.
        val completedDownloadFile = completedDownloadBatch.completedDownloadFiles()[0] as CompletedDownloadFile
        val newFileLocation = completedDownloadFile.newFileLocation()
        // The old file name without its extension serves as the version ID; for example
        // "/x/abc.mp4" gives "abc", which selects the version that was downloaded.
        val oldFileName = getFileNameFromFilePath(newFileLocation)
        val video = mDownloadsModel.getDownloadedVideoData(downloadBatchId)
        val version = video?.versionWithId(oldFileName)
        video?.downloadedVersionID = version?.videoVersionId
        val videoDownload = VideoDownload()
        videoDownload.downloadBatchId = completedDownloadBatch.downloadBatchId().rawId().toInt()
        // Recorded path is root/batchId/fileName, the same layout downloadVideo uses, so migrated
        // and new downloads are looked up the same way.
        val downloadFileLocation = "${primaryStorageWithDownloadsSubpackage?.path()}/$downloadBatchId/${version?.fileName}"
        videoDownload.fileName = downloadFileLocation
        videoDownload.status = DownloadBatchStatus.Status.DOWNLOADED.toRawValue()
        version?.downloadStatus = videoDownload
        // The model is updated before the batch is handed to the manager, so the status callback
        // can already find the video.
        video?.let { mDownloadsModel.addVideo(it) }
        mDownloadManager?.addCompletedBatch(completedDownloadBatch)
    }

    override fun addPartialDownloadBatchFromMigration(versionOnePartialDownloadBatch: VersionOnePartialDownloadBatch) {
        val downloadBatchId =
            versionOnePartialDownloadBatch.batch().downloadBatchId().rawId().toInt()
        // The version is chosen from the first original file location by the same strip-extension
        // rule as for completed batches.
        val oldFileName = getFileNameFromFilePath(versionOnePartialDownloadBatch.originalFileLocations()[0] as String)
        val video = mDownloadsModel.getDownloadedVideoData(downloadBatchId)
        val version = video?.versionWithId(oldFileName)
        val batchFile = versionOnePartialDownloadBatch.batch().batchFiles()[0] as BatchFile
        val batchFileLocation = batchFile.networkAddress()
        val batchId = DownloadBatchIdCreator.createSanitizedFrom(downloadBatchId.toString())

        // The partial batch is rebuilt from its network address and restarted as a normal
        // download; its status stays unset until the callback reports one.
        val batch = Batch.with(primaryStorageWithDownloadsSubpackage, batchId, video?.title)
            .downloadFrom(batchFileLocation)
            .saveTo("", version?.fileName)
            .apply()
            .build()
        video?.downloadedVersionID = version?.videoVersionId
        val videoDownload = VideoDownload()
        videoDownload.downloadBatchId = downloadBatchId
        val downloadFileLocation = "${primaryStorageWithDownloadsSubpackage?.path()}/$downloadBatchId/${version?.fileName}"
        videoDownload.fileName = downloadFileLocation
        version?.downloadStatus = videoDownload
        video?.let { mDownloadsModel.addVideo(it) }
        mDownloadManager?.download(batch)
    }

    private fun createDownloadBatch(videoVO: FirestoreVideoVO, downloadVersionVO: DownloadVersionVO): Batch {
        // Uses the version recorded as downloaded; throws if neither it nor a default version exists.
        val defaultVideoVersion = videoVO.downloadedVersion() ?: videoVO.defaultVersion()!!
        // The access token is added as a query parameter, so the batch URL carries the current
        // session's credentials when the batch is built.
        val authToken = mSessionModel.accessToken()
        val url = String.format("%s?access_token=%s", downloadVersionVO.url, authToken)
        // Same sanitised video ID that delete, pause and resume rebuild, so those calls reach this
        // batch.
        val batchId = DownloadBatchIdCreator.createSanitizedFrom(videoVO.videoId.toString())
        return Batch.with(primaryStorageWithDownloadsSubpackage, batchId, videoVO.title)
            .downloadFrom(url)
            .saveTo("", defaultVideoVersion.fileName)
            .apply()
            .build()
    }

    override fun downloadVideo(
        videoVO: FirestoreVideoVO,
        videoVersionVO: VideoVersionVO?,
        downloadVersionVO: DownloadVersionVO?
    ): List<DownloadBatchStatus> {
        // Either missing piece means there is nothing to fetch; the report goes to the crash
        // logger and no batch is created.
        if (videoVersionVO == null || downloadVersionVO == null) {
            CrashlyticsLogger.reportToCrashlyticsNow(
                TAG,
                "trying to download video(${videoVO.videoId}) with no downloadable version",
                mSessionModel.userId
            )
            return emptyList()
        }
        // On Android 12 and up this can refuse the request and show a toast, returning an empty
        // list with no state changed.
        if (!ensureDownloadAllowedOrNotify()) {
            return emptyList()
        }
        val filename = videoVersionVO.fileName
        val downloadVideoId = videoVO.videoId
        // Set before the batch is built because createDownloadBatch reads the video's downloaded
        // version to pick the file name.
        videoVO.downloadedVersionID = videoVersionVO.videoVersionId
        val batch = createDownloadBatch(videoVO, downloadVersionVO)
        val download = VideoDownload()
        download.downloadBatchId = downloadVideoId
        val newFileLocation = "${primaryStorageWithDownloadsSubpackage?.path()}/$downloadVideoId/$filename"
        download.fileName = newFileLocation
        videoVersionVO.downloadStatus = download
        // The video must be in the model before download starts, otherwise the status callback
        // finds no video and drops every update.
        mDownloadsModel.addVideo(videoVO)
        mDownloadManager?.download(batch)

        val params = HashMap<String, Any>()
        params["action"] = "start"
        params["video-id"] = videoVO.videoId
        params["video-version-id"] = videoVersionVO.videoVersionId ?: ""
        // Sent as an empty string when the size is unknown.
        params["expectedBytes"] = downloadVersionVO.size ?: ""
        trackingHelper.trackMixpanelEvent("Download", params)
        // Returns the statuses of all batches, not just the one started.
        return mDownloadManager?.getAllDownloadBatchStatuses() ?: emptyList()
    }

    override fun deleteVideo(videoVO: FirestoreVideoVO) {
        val downloadBatchId = DownloadBatchIdCreator.createSanitizedFrom(
            videoVO.videoId.toString()
        )
        // The manager batch is deleted first, then the model record, so no later callback refers
        // to a video that is still listed.
        mDownloadManager?.delete(downloadBatchId)
        mDownloadsModel.removeVideo(videoVO)

        val params = HashMap<String, Any>()
        params["action"] = "delete"
        params["video-id"] = videoVO.videoId
        params["video-version-id"] = videoVO.downloadedVersion()?.videoVersionId ?: ""
        trackingHelper.trackMixpanelEvent("Download", params)
    }

    override fun pauseDownload(videoVO: FirestoreVideoVO) {
        val downloadBatchId = DownloadBatchIdCreator.createSanitizedFrom(
            videoVO.videoId.toString()
        )
        mDownloadManager?.pause(downloadBatchId)

        val params = HashMap<String, Any>()
        params["action"] = "pause"
        params["video-id"] = videoVO.videoId
        params["video-version-id"] = videoVO.downloadedVersion()?.videoVersionId ?: ""
        trackingHelper.trackMixpanelEvent("Download", params)
    }

    override fun pauseAllDownloads() {
        // Only batches that are actively downloading are paused; queued or already paused batches
        // are left alone.
        mDownloadManager?.getAllDownloadBatchStatuses()?.forEach {
            if (it.status() == DownloadBatchStatus.Status.DOWNLOADING) {
                mDownloadManager?.pause(it.downloadBatchId)
            }
        }
    }

    override fun resumeDownload(videoVO: FirestoreVideoVO) {
        val downloadBatchId = DownloadBatchIdCreator.createSanitizedFrom(
            videoVO.videoId.toString()
        )
        mDownloadManager?.resume(downloadBatchId)

        val params = HashMap<String, Any>()
        params["action"] = "resume"
        params["video-id"] = videoVO.videoId
        params["video-version-id"] = videoVO.downloadedVersion()?.videoVersionId ?: ""
        trackingHelper.trackMixpanelEvent("Download", params)
    }

    override fun retryDownload(videoVO: FirestoreVideoVO) {
        // A retry is a full delete then a fresh download of the default version from the first
        // download URL; with no download versions, downloadVideo only reports and returns, and the
        // restart event is still sent.
        deleteVideo(videoVO)
        downloadVideo(videoVO, videoVO.defaultVersion(), videoVO.downloadVersions().getOrNull(0))
        val params = HashMap<String, Any>()
        params["action"] = "restart"
        params["video-id"] = videoVO.videoId
        params["video-version-id"] = videoVO.downloadedVersion()?.videoVersionId ?: ""
        trackingHelper.trackMixpanelEvent("Download", params)
    }

    override fun registerCallbacks() {
        // Removing before adding keeps repeated calls from leaving the same callback registered
        // more than once.
        mDownloadManager?.removeDownloadBatchCallback(callback)
        mDownloadManager?.addDownloadBatchCallback(callback)
    }

    override fun getAllDownloadBatchStatuses(): List<DownloadBatchStatus> =
        mDownloadManager?.allDownloadBatchStatuses ?: emptyList()

    override fun setDownloadManager(downloadManager: DownloadManager) {
        // Replaces whatever manager init built; the field is volatile so the new value is seen by
        // other threads.
        mDownloadManager = downloadManager
    }

    private fun customHttpClient(): HttpClient {
        // Connect, write and read each time out after 30 seconds, and every request passes through
        // the custom interceptor.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(30000L, TimeUnit.MILLISECONDS)
            .writeTimeout(30000L, TimeUnit.MILLISECONDS)
            .readTimeout(30000L, TimeUnit.MILLISECONDS)
            .addInterceptor(CustomDownloadInterceptor())
            .build()
        return CustomHttpClient(okHttpClient)
    }

    fun init() {
        // The handler is bound to the main looper and is passed to the builder.
        val handler = Handler(Looper.getMainLooper())
        // The storage root is set before the manager is built because every batch and recorded
        // path depends on it.
        primaryStorageWithDownloadsSubpackage = StorageRootFactory.createPrimaryStorageDownloadsDirectoryRoot(mContext)
        val downloadsNotification = DownloadsNotification(
            mContext,
            R.drawable.ic_notification_icon
        )
        mDownloadManager = DownloadManagerBuilder
            .newInstance(mContext, handler, R.drawable.ic_notification_icon)
            .withStorageRequirementRules(StorageRequirementRuleFactory.createByteBasedRule(TWO_HUNDRED_MB_IN_BYTES.toLong()))
            .withCustomHttpClient(customHttpClient())
            .withNotification(downloadsNotification)
            .build()
    }

    /**
     * Strips the directory and the last extension, so "v1.part.mp4" gives "v1.part"; a name with
     * no dot throws, because lastIndexOf returns -1.
     */
    private fun getFileNameFromFilePath(filePath: String): String {
        return with(File(filePath).name) {
            this.substring(0, this.lastIndexOf("."))
        }
    }

    private fun showDownloadNotAllowedToast(context: Context?) {
        // With a null context nothing is shown.
        context?.let {
            Toast.makeText(
                context,
                context.getString(R.string.text_warning_already_downloading),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun ensureDownloadAllowedOrNotify(): Boolean {
        // Below Android 12 (API 31) any number of downloads may run at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true

        // On Android 12 and up, one queued, downloading or unknown batch blocks a new start; if
        // the manager is null or no batch matches, the download is allowed.
        val busyBatch = mDownloadManager?.allDownloadBatchStatuses?.firstOrNull {
            it.status() in listOf(
                DownloadBatchStatus.Status.QUEUED,
                DownloadBatchStatus.Status.DOWNLOADING,
                DownloadBatchStatus.Status.UNKNOWN,
            )
        } ?: return true
        showDownloadNotAllowedToast(mContext)
        return false
    }

    companion object {
        private const val TAG = "DownloadsService"
        /**
         * 200 MB in binary units; converted to Long for the storage rule.
         */
        private const val TWO_HUNDRED_MB_IN_BYTES = 209_715_200
    }

}
