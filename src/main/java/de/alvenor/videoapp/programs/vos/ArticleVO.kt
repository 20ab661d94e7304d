/*
 * Holds one article or recipe entry read from a string-keyed map, mapping snake_case keys such as
 * image_url and long_teaser onto properties.
 */
package de.alvenor.videoapp.programs.vos

import android.os.Parcel
import android.os.Parcelable

class ArticleVO() : Parcelable {
    var authors: String? = null
    var blog: String? = null
    var id: Int? = null
    var ids: ArrayList<Any>? = null
    var imageURL: String? = null
    var longTeaser: String? = null
    var shareableURL: String? = null
    var title: String? = null
    var tag: String? = null
    var url: String? = null

    /**
     * These are hard casts: a missing key gives null, but a value of another type throws
     * ClassCastException. id must arrive as a Long and is narrowed to Int, so 4294967297 becomes
     * 1.
     */
    constructor(doc: Map<String, Any>) : this() {
        authors = doc["authors"] as String?
        blog = doc["blog"] as String?
        id = (doc["id"] as Long?)?.toInt()
        // Only the list type is checked at runtime, not the type of its elements.
        ids = doc["ids"] as ArrayList<Any>?
        imageURL = doc["image_url"] as String?
        longTeaser = doc["long_teaser"] as String?
        shareableURL = doc["shareable_url"] as String?
        title = doc["title"] as String?
        tag = doc["tag"] as String?
        url = doc["url"] as String?
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only a marker is parceled; the fields are not written
        parcel.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<ArticleVO> {
        override fun createFromParcel(parcel: Parcel): ArticleVO {
            // Reads the marker and returns an instance whose fields are all null.
            parcel.readInt()
            return ArticleVO()
        }

        override fun newArray(size: Int): Array<ArticleVO?> {
            return arrayOfNulls(size)
        }
    }
}
