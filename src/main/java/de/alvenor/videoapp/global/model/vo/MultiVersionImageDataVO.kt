/*
 * Carries the file name, extension and version type list of an image, built either empty or from a
 * key-value map.
 */
package de.alvenor.videoapp.global.model.vo

import android.os.Parcel
import android.os.Parcelable

class MultiVersionImageDataVO : Parcelable {
    var filename: String? = null
    var extension: String? = null
    var versions: ArrayList<String>? = null

    constructor()

    /**
     * Missing or null keys leave fields null, and a value of the wrong type throws
     * ClassCastException. List elements are not checked, so non-string versions fail only when
     * read.
     */
    constructor(doc: Map<String, Any>) {
        this.extension = doc["extension"]?.let { it as String }
        this.filename = doc["filename"]?.let { it as String }
        this.versions = doc["versions"]?.let { it as ArrayList<String> }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<MultiVersionImageDataVO> {
        override fun createFromParcel(parcel: Parcel): MultiVersionImageDataVO {
            parcel.readInt()
            return MultiVersionImageDataVO()
        }

        override fun newArray(size: Int): Array<MultiVersionImageDataVO?> = arrayOfNulls(size)
    }
}
