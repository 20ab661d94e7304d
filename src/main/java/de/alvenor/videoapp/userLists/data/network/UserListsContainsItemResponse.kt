package de.alvenor.videoapp.userLists.data.network

/**
 * Datenmodell für ein bestimmtes Item in welchen Bookmark Listen es enthalten ist.
 */
data class UserListsContainsItemResponse(
    val bookmarks_lists_ids: List<Int>?,
) : BaseUserListsResponse()
