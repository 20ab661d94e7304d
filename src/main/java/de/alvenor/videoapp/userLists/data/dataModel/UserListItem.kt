/*
 * Holds one user list entry, filled by Gson from the annotated JSON keys and flattened into a
 * Parcel for passing between Android components. writeToParcel and CREATOR.createFromParcel must
 * keep one field order: id, type, index flag, index if present, last touch time.
 */
package de.alvenor.videoapp.userLists.data.dataModel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserListItem(
    @SerializedName("item_id") @Expose val itemId: Int,
    @SerializedName("item_type") @Expose val itemType: String?,
    @SerializedName("index") @Expose val index: Int?,
    @SerializedName("last_touch_time") @Expose var lastTouchTime: String?,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {

        out.writeInt(itemId)
        out.writeString(itemType)
        // Markierung: 0 = kein Index, 1 = Index folgt
        if (index == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(index)
        }
        out.writeString(lastTouchTime)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<UserListItem> {

            override fun createFromParcel(parcel: Parcel): UserListItem = UserListItem(
                parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString()
            )

            override fun newArray(size: Int): Array<UserListItem?> = arrayOfNulls(size)
        }
    }
}
