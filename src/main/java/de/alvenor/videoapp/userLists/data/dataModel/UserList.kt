package de.alvenor.videoapp.userLists.data.dataModel

import com.google.gson.annotations.SerializedName

/**
 * Datenmodell für die Aufzählung der User Listen eines Benutzers
 */
data class UserList(
    val id: Int,
    val title: String?,
    @SerializedName("number_of_items") val numberOfItems: Int?,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("created_place") val createdPlace: String? = null,
)
