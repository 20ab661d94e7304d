/*
 * Models one version of a video, with Firestore-mapped metadata alongside excluded fields for
 * playback URLs, download variants and download state that Firestore mapping skips. fileName and
 * hasDownloadedVersion derive values from the version id and the download state.
 */
package de.alvenor.videoapp.global.model.vo

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

import de.alvenor.videoapp.global.services.downloads.VideoDownload

/**
 * Unknown Firestore fields are ignored during mapping instead of being logged as warnings.
 */
@IgnoreExtraProperties
class VideoVersionVO : Parcelable {

    @Exclude
    @JvmField
    var videoId: Int? = null

    var title: String? = null

    @PropertyName("version_title")
    var versionTitle: String? = null

    @PropertyName("id")
    @JvmField
    var videoVersionId: Int? = null

    /**
     * Defaults to -1, and withMusic to false, when the document omits them.
     */
    @JvmField
    var duration: Int? = -1

    @PropertyName("with_music")
    @JvmField
    var withMusic: Boolean? = false

    @Exclude
    @JvmField
    var downloadVersions: ArrayList<DownloadVersionVO>? = null


    @Exclude
    @JvmField
    var previewM3uUrl: String? = null

    @Exclude
    @JvmField
    var m3uUrl: String? = null

    @Exclude
    @JvmField
    var playoutUrl: String? = null

    @Exclude
    @JvmField
    var downloadStatus: VideoDownload? = null

    @PropertyName("mp4_360_download_size")
    @JvmField
    var mp4Download360Size: Long? = null

    @PropertyName("mp4_720_download_size")
    @JvmField
    var mp4Download720Size: Long? = null


    /**
     * Built from the id, so id 42 gives "42.mp4" and a null id gives "null.mp4".
     */
    val fileName: String get() {
        return "$videoVersionId.mp4"
    }

    /**
     * False when downloadStatus is unset.
     */
    fun hasDownloadedVersion(): Boolean {
        return downloadStatus?.isComplete ?: false
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<VideoVersionVO> {
        override fun createFromParcel(parcel: Parcel): VideoVersionVO {
            parcel.readInt()
            return VideoVersionVO()
        }

        override fun newArray(size: Int): Array<VideoVersionVO?> = arrayOfNulls(size)
    }
}
