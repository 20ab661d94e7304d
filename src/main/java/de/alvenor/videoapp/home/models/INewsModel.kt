/*
 * Contract for news lists that expose their latest elements and track whether the user has seen
 * them.
 */
package de.alvenor.videoapp.home.models

import de.alvenor.videoapp.home.vos.FirestoreNewsModelData

interface INewsModel {

    var latestElements: MutableList<FirestoreNewsModelData>?

    fun hasUnseen(): Boolean
    fun markAsSeen()
    fun initializeSeen()
    fun logout()
}
