package de.alvenor.videoapp.userLists.data.network

/**
 * Datenmodell zum Setzen der Position des Items in der ausgewählten Liste
 * Es wird angenommen, dass bookmarks liste id eine ganze Zahl (Integer) ist.
 */
data class UserListItemReorderRequest(
    val bookmarks_list_id: Int,
    val item_id: Int,
    val target_position: Int,
    val item_type: String = "Video"
)
