/*
 * Exposes a per-user page key and the ids of already seen items.
 */
package de.alvenor.videoapp.home.models

interface IFirestoreRecentItemsModel {
    val pageKey: String
    val seenNewItemIds: ArrayList<Int>
}
