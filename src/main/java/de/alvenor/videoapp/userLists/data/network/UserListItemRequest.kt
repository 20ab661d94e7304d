package de.alvenor.videoapp.userLists.data.network

/**
 * Datenmodell zum Setzen der Zugehörigkeit eines Items zu einer bestimmten Liste und die ID und den
 * Type des Items
 * Es wird angenommen, dass bookmark liste id eine ganze Zahl (Integer) ist.
 */
data class UserListItemRequest(
    val bookmarks_list_id: Int,
    val item_id: Int,
    val item_type: String = "Video",
)
