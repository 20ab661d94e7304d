/*
 * Contract for models that expose a nullable latest-items list, report unseen items, and support
 * logout.
 */
package de.alvenor.videoapp.home.models

import android.content.Context

import de.alvenor.videoapp.home.vos.FirestoreRecentItemsModelData

interface IRecentItemsModel {
    val latestItems: List<FirestoreRecentItemsModelData>?
    fun hasUnseen(context: Context): Boolean
    fun logout()
}
