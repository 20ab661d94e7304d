/*
 * Holds the state of one video download batch for display: title, file name, batch id, byte
 * counts, percentage, and the status as its raw string, from which the is-checks parse a
 * DownloadBatchStatus.Status each time they are read.
 */
package de.alvenor.videoapp.global.services.downloads

import android.os.Parcel
import android.os.Parcelable
import com.novoda.downloadmanager.DownloadBatchStatus
import com.novoda.downloadmanager.DownloadError

class VideoDownload() : Parcelable {

    var title: String = ""
    var fileName = ""
    var downloadBatchId: Int? = null
    /**
     * Both byte counts start at -1, which no real byte count can be, until progress values are
     * assigned.
     */
    var bytesDownloaded: Float = -1F
    var bytesTotalSize: Float = -1F
    var percentageDownloaded: Int = 0
    /**
     * New instances start as queued.
     */
    var status: String = DownloadBatchStatus.Status.QUEUED.toRawValue()
    var error: DownloadError? = null

    var isTracked: Boolean = false

    val isPaused: Boolean get() {
        return DownloadBatchStatus.Status.PAUSED == DownloadBatchStatus.Status.from(status)
    }

    val isRunning: Boolean get() {
        return DownloadBatchStatus.Status.DOWNLOADING == DownloadBatchStatus.Status.from(status)
    }

    val isQueued: Boolean get() {
        return DownloadBatchStatus.Status.QUEUED == DownloadBatchStatus.Status.from(status)
    }

    /**
     * A stored error marks the download as failed even when the status string says otherwise.
     */
    val isFailed: Boolean get() {
        return DownloadBatchStatus.Status.ERROR == DownloadBatchStatus.Status.from(status) || error != null
    }

    val isComplete: Boolean get() {
        return DownloadBatchStatus.Status.DOWNLOADED == DownloadBatchStatus.Status.from(status)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<VideoDownload> {
        override fun createFromParcel(parcel: Parcel): VideoDownload {
            parcel.readInt()
            return VideoDownload()
        }

        override fun newArray(size: Int): Array<VideoDownload?> {
            return arrayOfNulls(size)
        }
    }
}
