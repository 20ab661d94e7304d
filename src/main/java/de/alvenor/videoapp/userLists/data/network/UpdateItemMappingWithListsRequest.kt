package de.alvenor.videoapp.userLists.data.network

/**
 * Datenmodell zum Setzen der Zugehörigkeit eines Items zu den ausgewählten Listen
 * Es wird angenommen, dass bookmarks liste ids eine ganze Zahl (Integer) ist.
 */
data class UpdateItemMappingWithListsRequest(
    val bookmarks_list_ids: List<Int>,
    val item_id: Int,
    val item_type: String = "Video"
)
