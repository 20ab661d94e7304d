/*
 * Maps one GDPR consent entry from Firestore onto a read-only value object and converts it into a
 * SettingsVO for the settings screen. The @DocumentId annotation fills id from the document's id,
 * and @PropertyName maps snake_case keys onto the fields. Parceling is written by hand: strings
 * are written directly, and the nullable Int and Boolean each use a presence flag.
 */
package de.alvenor.videoapp.global.model.vo.firestore

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.PropertyName

import de.alvenor.videoapp.settings.model.vos.SettingsVO

data class FirestoreGdprVO(
    @DocumentId
    @JvmField val id: String? = null,

    @PropertyName("description_app")
    @JvmField val descriptionApp: String? = null,

    @PropertyName("name")
    @JvmField val name: String? = null,

    @PropertyName("position")
    @JvmField val position: Int? = null,

    @PropertyName("user_editable")
    @JvmField val userEditable: Boolean? = null


): Parcelable {

    /**
     * Only id and name carry over, with name going into title. Position and userEditable
     * are dropped.
     */
    fun toSettingsVO(): SettingsVO {
        return SettingsVO(
            id = this.id,
            title = this.name
        )
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order is id, descriptionApp, name, position, userEditable, and Creator reads the
     * fields back in that order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.descriptionApp)
        dest.writeString(this.name)
        if (this.position == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(this.position)
        }
        if(this.userEditable == null) dest.writeInt(0) else {
            dest.writeInt(1)
            // userEditable takes two ints: null becomes 0, false becomes 1,0 and true becomes 1,1.
            dest.writeInt(if (this.userEditable) 1 else 0)
        }
    }

    class Creator : Parcelable.Creator<FirestoreGdprVO> {
        /**
         * Kotlin evaluates the named arguments in the order they are written, so the reads follow
         * the write order.
         */
        override fun createFromParcel(inParcel: Parcel): FirestoreGdprVO {
            return FirestoreGdprVO(
                id = inParcel.readString(),
                descriptionApp = inParcel.readString(),
                name = inParcel.readString(),
                position = if (inParcel.readInt() == 0) null else inParcel.readInt(),
                userEditable = if (inParcel.readInt() == 0) null else inParcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<FirestoreGdprVO?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FirestoreGdprVO> = Creator()
    }
}
