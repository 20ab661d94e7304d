/*
 * Represents a teacher by numeric id, name and image URL, as mutable Java fields that start at 0
 * and null.
 */
package de.alvenor.videoapp.global.model.vo

import android.os.Parcel
import android.os.Parcelable

class TeacherVO() : Parcelable {
    @JvmField
    var id = 0
    @JvmField
    var name: String? = null
    @JvmField
    var imageURL: String? = null

    /**
     * Sets all three fields at once; the no-arg constructor runs first, so its defaults are
     * overwritten right away.
     */
    constructor(id: Int, name: String?, imageURL: String?) : this() {
        this.id = id
        this.name = name
        this.imageURL = imageURL
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<TeacherVO> {
        override fun createFromParcel(parcel: Parcel): TeacherVO{
            parcel.readInt()
            return TeacherVO()
        }

        override fun newArray(size : Int): Array<TeacherVO?> = arrayOfNulls(size)
    }
}
