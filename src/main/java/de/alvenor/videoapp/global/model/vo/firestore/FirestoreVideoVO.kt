/*
 * Holds one video as mapped from Firestore, plus client-side state such as bookmark, favourite and
 * download status, which @Exclude keeps out of the mapping. @PropertyName on both getter and
 * setter binds the snake_case document keys to the Kotlin properties. Most helpers start from
 * versions: the first entry is the default version that supplies the duration, and
 * downloadedVersionID is resolved back to an entry by comparing ids as Long.
 */
package de.alvenor.videoapp.global.model.vo.firestore

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.DownloadVersionVO
import de.alvenor.videoapp.global.model.vo.MultiVersionImageDataVO
import de.alvenor.videoapp.global.model.vo.TeacherVO
import de.alvenor.videoapp.global.model.vo.VideoVersionVO
import de.alvenor.videoapp.home.vos.FirestoreNewsModelData
import de.alvenor.videoapp.home.vos.FirestoreRecentItemsModelData

import java.util.Date

/**
 * Document fields with no matching property are ignored when the document is mapped.
 */
@IgnoreExtraProperties
class FirestoreVideoVO : Parcelable, FirestoreRecentItemsModelData, FirestoreNewsModelData {

    override var id: Int = 0
    var categories: ArrayList<Int>? = null
    @get:PropertyName("created_at") @set:PropertyName("created_at")
    var createdAt: Timestamp? = null
    @Exclude var deeplink: String? = null
    @Exclude var defaultSortIndices: HashMap<FirestoreCategoryVO.Type, Int>? = null
    @Exclude var downloadedVersionID: Int? = null
    var effort: Int? = null
    var ids: ArrayList<Any>? = null
    @Exclude var imageUrl: String? = null
    @Exclude var isBookmarked = false
    @Exclude var isFavorite = false

    // Computed from the publish date; the setter always resets the stored flag
    @Exclude var isNew = false
        get() {
            if (publishedAt == null) {
                return false
            }
            val date = publishedAt!!.toDate()
            if (date == null) {
                return false
            }
            // Both instants become whole days since the epoch through integer division by the
            // milliseconds in a day. A video published 30 days ago still counts as new, and one
            // published 31 days ago does not.
            val currentDay = (Date().time / 86400000).toInt()
            val published = (date.time / 86400000).toInt()
            return currentDay - published <= 30
        }
        set(isNewVideo) {
            field = false
        }

    @get:PropertyName("level_numbers") @set:PropertyName("level_numbers")
    var levelNumbers: ArrayList<Int>? = null
    @get:PropertyName("om_factor") @set:PropertyName("om_factor")
    var omFactor: Int? = null
    @get:PropertyName("published_at") @set:PropertyName("published_at")
    var publishedAt: Timestamp? = null
    var rating = 0f
    @get:PropertyName("rating_count") @set:PropertyName("rating_count")
    var ratingCount = 0
    @get:PropertyName("show_in_search") @set:PropertyName("show_in_search")
    var showInSearch = false
    @get:PropertyName("style_names") @set:PropertyName("style_names")
    var styleNames: ArrayList<String>? = null
    @get:PropertyName("teacher_names") @set:PropertyName("teacher_names")
    var teacherNames: ArrayList<HashMap<String, String>>? = null
    @Exclude var teachers: List<TeacherVO>? = null
    var title: String? = null
    var versions: ArrayList<VideoVersionVO>? = null
    @get:PropertyName("video_still") @set:PropertyName("video_still")
    var videoStill: MultiVersionImageDataVO? = null

    var description = ""
    @get:PropertyName("accessories") @set:PropertyName("accessories")
    var accessoriesString = ""
    @get:PropertyName("target_audience") @set:PropertyName("target_audience")
    var targetString = ""

    @Exclude var allTeacherString = ""
    @Exclude var durationString: String? = ""
    @Exclude var userStars = -1
    override var sortValue: Timestamp? = createdAt

    @Exclude
    var videoId = id

    /**
     * Every duration helper reads through this, and it returns null when versions is null or
     * empty.
     */
    fun defaultVersion(): VideoVersionVO? {
        return if (versions != null && versions!!.size > 0) {
            versions!![0]
        } else {
            null
        }
    }

    fun versionWithId(versionId: String): VideoVersionVO? {
        for (version in versions ?: listOf()) {
            var id: Long
            try {
                // A non-numeric id becomes -1, so it can only match a version whose id is -1. The
                // parse is repeated for each version.
                id = versionId.toLong()
            } catch (exception: NumberFormatException) {
                id = -1
            }
            if (version.videoVersionId?.toLong() == id) {
                return version
            }
        }
        return null
    }

    /**
     * Precondition: downloadedVersionID must match an entry in versions, or the !! on the lookup
     * throws. The matched version's status is cleared before the id.
     */
    fun resetDownloadedVersion() {
        if (downloadedVersionID != null) {
            downloadedVersion()!!.downloadStatus = null
            downloadedVersionID = null
        }
    }

    fun downloadedVersion(): VideoVersionVO? {
        return downloadedVersionID?.let { versionWithId(it.toString()) }
    }

    /**
     * Flattens the download variants of every version in list order and skips versions that have
     * none. versions must not be null.
     */
    fun downloadVersions(): ArrayList<DownloadVersionVO> {
        val dis = ArrayList<DownloadVersionVO>()
        for (version in versions!!) {
            if (version.downloadVersions != null) {
                dis.addAll(version.downloadVersions!!)
            }
        }
        return dis
    }

    fun setIsFavourite(isFav: Boolean) {
        isFavorite = isFav
    }

    fun hasDownloadedVersion(): Boolean {
        // True only when an id is set, it resolves to a version, and that version itself reports a
        // download.
        val downloadedVersion = downloadedVersionID != null && downloadedVersion() != null
        return downloadedVersion && downloadedVersion()!!.hasDownloadedVersion()
    }

    /**
     * Sorts by the last level number. The list must be non-null and non-empty, or this throws.
     */
    fun sortByLevel(): Int {
        return levelNumbers!![levelNumbers!!.size - 1]
    }

    fun sortByDuration(): Int? {
        return defaultVersion()?.duration
    }

    fun getDurationText(context: Context): String {
        val duration = defaultVersion()?.duration ?: 0
        // Durations of 60 seconds or more are shown in whole minutes, so 125 becomes 2. Shorter
        // ones are shown in seconds, and a missing duration counts as 0.
        return if (duration >= 60) {
            context.getString(
                R.string.video_list_duration_in_minutes,
                durationInMinutes
            )
        } else {
            context.getString(
                R.string.video_list_duration_in_seconds,
                durationInSeconds
            )
        }
    }

    private val durationInMinutes: Int
        get() {
            var duration = 0

            // A missing duration falls back to 1, which divides to 0 minutes. A zero duration
            // skips the division and also gives 0.
            if (defaultVersion() != null &&
                (defaultVersion()!!.duration == null || defaultVersion()!!.duration!! != 0)
            ) {
                duration = (defaultVersion()!!.duration ?: 1) / 60

                if (duration < 0) {
                    duration = 0
                } // sanity check
            }

            return duration
        }

    private val durationInSeconds: Int
        get() {
            var duration = 0

            if (defaultVersion() != null) {
                duration = (defaultVersion()!!.duration ?: 0)

                if (duration < 0) {
                    duration = 0
                } // sanity check
            }

            return duration
        }

    /**
     * Joins the style names with a comma and a space, for example "Jazz, Ballet". Returns null
     * when there are no names.
     */
    val allStyles: String?
        get() = if (styleNames != null) TextUtils.join(", ", styleNames!!) else null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    class Creator : Parcelable.Creator<FirestoreVideoVO> {
        override fun createFromParcel(parcel: Parcel): FirestoreVideoVO {
            parcel.readInt()
            return FirestoreVideoVO()
        }

        override fun newArray(size: Int): Array<FirestoreVideoVO?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FirestoreVideoVO> = Creator()
    }
}
