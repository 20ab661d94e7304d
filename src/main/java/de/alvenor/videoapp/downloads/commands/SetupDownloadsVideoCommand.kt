/*
 * Rebuilds the downloads model from the batches the download manager has stored. Each batch's raw
 * id is used as a video id and looked up in the videos model. The resolved version of that video
 * gets a download status built from the batch, and the video is added to the downloads model.
 * execute returns a Task that completes once the pending-batch counter reaches zero, and fails on
 * the first lookup or processing error. With an empty batch list it completes at once with an
 * empty FirestoreVideoVO.
 */
package de.alvenor.videoapp.downloads.commands

import android.content.Context
import bolts.Task
import bolts.TaskCompletionSource
import com.novoda.downloadmanager.DownloadBatchStatus
import com.novoda.downloadmanager.StorageRoot
import com.novoda.downloadmanager.StorageRootFactory
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsService
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.helper.CrashlyticsLogger
import de.alvenor.videoapp.global.model.IVideosModel
import de.alvenor.videoapp.global.model.vo.VideoVersionVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.downloads.VideoDownload
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.koin.java.KoinJavaComponent.get

class SetupDownloadsVideoCommand : ACommand<Any>() {

    private val context = get<Context>(Context::class.java)
    private val videosModel = get<IVideosModel>(IVideosModel::class.java)
    private val downloadsModel = get<IDownloadsModel>(IDownloadsModel::class.java)
    private val downloadsService = get<IDownloadsService>(IDownloadsService::class.java)
    /**
     * Every video file path in this class is built under this downloads directory root.
     */
    private val primaryStorageWithDownloadsSubpackage: StorageRoot = StorageRootFactory.createPrimaryStorageDownloadsDirectoryRoot(context)
    private val sessionModel = get<ISessionModel>(ISessionModel::class.java)

    override fun execute(): Task<Any> {
        // trySetResult and trySetError are used so that the first outcome wins and later calls are
        // ignored.
        val taskCompletionSource = TaskCompletionSource<Any>()
        try {
            downloadsService.registerCallbacks()

            downloadsService.getAllDownloadBatchStatuses()?.let { allStatuses ->
                if (allStatuses.isEmpty()) {
                    taskCompletionSource.setResult(FirestoreVideoVO())
                } else {
                    // The task completes once every batch is handled, in whatever order the lookups
                    // finish. A batch without status, id or lookup counts as handled.
                    val pendingBatches = AtomicInteger(allStatuses.size)
                    // The task's result is the video of whichever batch finishes last. For three
                    // batches the counter goes 3, 2, 1, 0, and only the third call sets the
                    // result. A null batch status counts down with a null video.
                    fun batchHandled(video: FirestoreVideoVO?) {
                        if (pendingBatches.decrementAndGet() == 0) taskCompletionSource.trySetResult(video)
                    }
                    allStatuses.forEach { downloadBatchStatus ->
                        downloadBatchStatus?.let {

                            val downloadBatchId = downloadBatchStatus.downloadBatchId?.rawId()
                            downloadBatchId?.let {

                                // The second continueWith catches exceptions thrown inside the
                                // first continuation, such as from processVideoData, and turns
                                // them into a failed task.
                                videosModel.getVideoWithID(context, downloadBatchId)?.
                                    continueWith { task: Task<FirestoreVideoVO> ->
                                        if (!task.isFaulted) {
                                            val video: FirestoreVideoVO = task.result
                                            processVideoData(video, downloadBatchId, downloadBatchStatus)
                                            batchHandled(video)
                                        } else {
                                            // A failed lookup fails the whole task. The other
                                            // batches still run, but they can no longer change the
                                            // outcome.
                                            taskCompletionSource.trySetError(task.error)
                                        }
                                    }?.continueWith { if (it.isFaulted) taskCompletionSource.trySetError(it.error) }
                            }
                        } ?: batchHandled(null)
                    }
                }
            }
        } catch (e: Exception) {
            taskCompletionSource.trySetError(e)
            CrashlyticsLogger.reportToCrashlyticsNow("SetupDownloads", e.toString(), sessionModel.userId)
        } catch (e: Error) {
            // The Error is wrapped because trySetError takes an Exception. Only its cause is kept
            // there, while its own text goes to the crash report.
            taskCompletionSource.trySetError(Exception(e.cause))
            CrashlyticsLogger.reportToCrashlyticsNow("SetupDownloads", e.toString(), sessionModel.userId)
        }
        return taskCompletionSource.task
    }

    /**
     * Leaves the video out of the downloads model when no version can be resolved. A version that
     * already has a download status keeps it. Otherwise a status is built from the batch's sizes,
     * percentage and raw status. toInt throws for a non-numeric batch id, and that exception fails
     * the task through the outer continuation.
     */
    private fun processVideoData(video: FirestoreVideoVO, downloadBatchId: String, downloadBatchStatus: DownloadBatchStatus) {
        val version = getVideoVersionVO(video) ?: return

        // Set new downloadedVersionID that should be used for the correct download status handling
        video.downloadedVersionID = version.videoVersionId

        val downloadStatus = version.downloadStatus ?: VideoDownload().apply {
            this.downloadBatchId = downloadBatchId.toInt()
            this.fileName = getVideoFilePath(downloadBatchId, version.fileName)
            this.bytesTotalSize = downloadBatchStatus.bytesTotalSize()
            this.bytesDownloaded = downloadBatchStatus.bytesDownloaded()
            this.percentageDownloaded = downloadBatchStatus.percentageDownloaded()
            this.status = downloadBatchStatus.status().toRawValue()
        }

        version.downloadStatus = downloadStatus
        downloadsModel.addVideo(video)
    }

    /**
     * Prefers the video's own downloadedVersion. Otherwise it checks the versions in list order
     * and returns the first one whose file exists on disk. The path uses the video id, for example
     * root/123/file.mp4 for video 123.
     */
    private fun getVideoVersionVO(videoVO: FirestoreVideoVO): VideoVersionVO? {
        // Try to see if we have a valid downloadedVersion available
        val version = videoVO.downloadedVersion()
        if (version != null) {
            return version
        }

        // Otherwise take the first version whose file exists on disk
        val versions = videoVO.versions
        if (versions != null) {
            for (version in versions) {
                val filePath = getVideoFilePath("${videoVO.videoId}", version.fileName)
                val f = File(filePath)
                if (f.exists()) {
                    return version
                }
            }
        }
        return null
    }

    /**
     * A null fileName ends up as the text "null" in the path, because of how Kotlin string
     * templates work.
     */
    private fun getVideoFilePath(videoId: String, fileName: String?): String {
        return "${primaryStorageWithDownloadsSubpackage.path()}/${videoId}/${fileName}"
    }
}
