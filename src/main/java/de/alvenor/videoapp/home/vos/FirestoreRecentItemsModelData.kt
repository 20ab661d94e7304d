package de.alvenor.videoapp.home.vos

import com.google.firebase.Timestamp

/**
 * captures basic data shared by all recent items regardless the type of content.
 */
interface FirestoreRecentItemsModelData {
    /**
     * The id of the content item
     */
    val id: Int?

    /**
     * Defines the sorting of the recent content items.
     */
    val sortValue: Timestamp?
}
