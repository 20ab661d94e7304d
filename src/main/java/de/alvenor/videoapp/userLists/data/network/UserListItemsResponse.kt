/*
 * Carries one user list and its items as Gson reads them, and can be written to a Parcel. The
 * parcel holds id, title, an item count, each item in UserListItem's own layout, then the created
 * place, and createFromParcel reads them back in that order.
 */
package de.alvenor.videoapp.userLists.data.network

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import de.alvenor.videoapp.userLists.data.dataModel.UserListItem

/**
 * Datenmodell für alle Items einer Benutzer Liste
 */
data class UserListItemsResponse(
    @SerializedName("id") @Expose val id: Int,
    @SerializedName("title") @Expose var title: String?,
    @SerializedName("items") @Expose val items: MutableList<UserListItem>,
    @SerializedName("created_place") @Expose var createdPlace: String? = ""

) : BaseUserListsResponse(), Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {

        out.writeInt(id)
        out.writeString(title)
        // Tells the reader how many item blocks follow; an empty list writes 0 and comes back as
        // an empty ArrayList.
        out.writeInt(items.size)
        items.forEach {
            // Each item is written inline without a class marker, so reading it back needs
            // UserListItem.CREATOR directly.
            it.writeToParcel(out, flags)
        }
        out.writeString(createdPlace)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<UserListItemsResponse> {

            override fun createFromParcel(parcel: Parcel): UserListItemsResponse {
                val id = parcel.readInt()
                val title = parcel.readString()
                val size = parcel.readInt()
                val items = ArrayList<UserListItem>(size)
                for (index in 0 until size)
                    items.add(UserListItem.CREATOR.createFromParcel(parcel))
                val createdPlace = parcel.readString()
                return UserListItemsResponse(id, title, items, createdPlace)
            }

            override fun newArray(size: Int): Array<UserListItemsResponse?> = arrayOfNulls(size)
        }
    }
}
