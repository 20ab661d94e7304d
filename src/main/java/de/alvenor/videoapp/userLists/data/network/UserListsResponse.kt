package de.alvenor.videoapp.userLists.data.network

import de.alvenor.videoapp.userLists.data.dataModel.UserList

/**
 * Datenmodell für die Aufzählung aller User Listen eines Benutzers
 */
data class UserListsResponse(
    val lists: List<UserList>?,
) : BaseUserListsResponse()
