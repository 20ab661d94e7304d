/*
 * Wraps one recent-teacher document map and casts its fields once, at construction. A display name
 * and a TeacherVO are derived from them on each access.
 */
package de.alvenor.videoapp.home.vos

import android.text.TextUtils
import com.google.firebase.Timestamp
import de.alvenor.videoapp.global.model.vo.TeacherVO

/***************************************************************************************************
 * data container object for recent teacher firestore documents
 */
data class RecentTeacherVO(val raw: Map<String, Any>): FirestoreRecentItemsModelData {

    val rawData = raw

    /**
     * These are unsafe casts, so a value of another type throws ClassCastException.
     */
    override val sortValue: Timestamp? = raw["created_at"] as Timestamp?
    override val id: Int? = (raw["id"] as Long?)?.toInt()
    val firstName: String? = raw["firstname"] as String?
    val lastName: String? = raw["lastname"] as String?
    val title: String? = raw["title"] as String?
    val shortDescription: String? = raw["short_description"] as String?
    val imageUrl: String? = raw["image_url"] as String?

    val displayName: String
        get() {
            var displayName = if (lastName != null) "$firstName $lastName" else "$firstName"
            if (!TextUtils.isEmpty(title))
                // Example: title "Dr.", firstName "Anna" and lastName "Berg" give "Dr. Anna Berg";
                // with no last name the result is "Dr. Anna".
                displayName = "$title $displayName"
            return displayName
        }

    val teacherVO: TeacherVO
        get() {
            val teacherVO = TeacherVO()
            // Throws NullPointerException when the document has no id. A new TeacherVO is built on
            // each access.
            teacherVO.id = id!!
            teacherVO.name = displayName
            return teacherVO
        }
}
