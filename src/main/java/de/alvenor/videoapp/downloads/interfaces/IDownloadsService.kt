/*
 * Contract for driving video downloads through the Novoda DownloadManager. It takes a manager,
 * registers callbacks, and starts a download for a video with optional video and download
 * versions, returning batch statuses. It also pauses, resumes, retries and deletes per video,
 * pauses everything, and reports all batch statuses. Two methods accept batches carried over by a
 * migration, one completed and one partial.
 */
package de.alvenor.videoapp.downloads.interfaces

import com.novoda.downloadmanager.CompletedDownloadBatch
import com.novoda.downloadmanager.DownloadBatchStatus
import com.novoda.downloadmanager.DownloadManager
import de.alvenor.videoapp.downloads.jobs.VersionOnePartialDownloadBatch
import de.alvenor.videoapp.global.model.vo.DownloadVersionVO
import de.alvenor.videoapp.global.model.vo.VideoVersionVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO

interface IDownloadsService {
    fun setDownloadManager(downloadManager: DownloadManager)

    fun registerCallbacks()

    fun downloadVideo(
        videoVO: FirestoreVideoVO,
        videoVersionVO: VideoVersionVO?,
        downloadVersionVO: DownloadVersionVO?
    ): List<DownloadBatchStatus>

    fun pauseDownload(videoVO: FirestoreVideoVO)
    fun pauseAllDownloads()
    fun resumeDownload(videoVO: FirestoreVideoVO)

    fun retryDownload(videoVO: FirestoreVideoVO)
    fun deleteVideo(videoVO: FirestoreVideoVO)

    fun getAllDownloadBatchStatuses(): List<DownloadBatchStatus>?

    fun addCompletedDownloadBatchFromMigration(completedDownloadBatch: CompletedDownloadBatch)

    fun addPartialDownloadBatchFromMigration(versionOnePartialDownloadBatch: VersionOnePartialDownloadBatch)
}
