/*
 * Wraps a raw key-value record describing a teacher as news. It reads typed fields from fixed keys
 * and builds a display name and a TeacherVO from them.
 */
package de.alvenor.videoapp.home.vos

import android.text.TextUtils

import com.google.firebase.Timestamp

import de.alvenor.videoapp.global.model.vo.TeacherVO

data class NewsTeacherVO(@JvmField val raw: RawData) : FirestoreNewsModelData
{
	val rawData = raw
	
	// A present value of another type throws here, since `as Timestamp?` is not a safe cast.
	override val sortValue: Timestamp? = raw["created_at"] as Timestamp?
	override val id: Int? = (raw["id"] as Long?)?.toInt()
	val firstName: String? = raw["firstname"] as String?
	val lastName: String? = raw["lastname"] as String?
	val title: String? = raw["title"] as String?
	val shortDescription: String? = raw["short_description"] as String?
	val imageUrl: String? = raw["image_url"] as String?
	
	val displayName
	get() = when {
		// For example, title "Dr.", first name "A" and last name "B" give "Dr. A B".
		lastName != null -> firstName + " " + lastName
		else -> firstName
	}.let{ if (!TextUtils.isEmpty(title)) title + " " + it else it }

	val teacherVO
		get() : TeacherVO = TeacherVO().apply {
			// This throws when the record has no id.
			id = this@NewsTeacherVO.id!!
			name = this@NewsTeacherVO.displayName
		}
}
