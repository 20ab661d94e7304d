/*
 * Holds one downloadable variant of a video version as plain Java fields for id, title, size and
 * url.
 */
package de.alvenor.videoapp.global.model.vo

import android.os.Parcel
import android.os.Parcelable

class DownloadVersionVO : Parcelable {
    @JvmField
    var videoVersionId: Int? = null
    @JvmField
    var title: String? = null
    @JvmField
    var size: Long? = null
    @JvmField
    var url: String? = null

    override fun describeContents(): Int = 0

    /**
     * Writes one marker int, which createFromParcel reads back before returning a new instance
     * whose fields are all null.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<DownloadVersionVO> {
        override fun createFromParcel(parcel: Parcel): DownloadVersionVO {
            parcel.readInt()
            return DownloadVersionVO()
        }

        override fun newArray(size: Int): Array<DownloadVersionVO?> = arrayOfNulls(size)
    }
}
