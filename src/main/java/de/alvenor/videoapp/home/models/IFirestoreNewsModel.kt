/*
 * Declares the storage key that the news models use for their seen state.
 */
package de.alvenor.videoapp.home.models

interface IFirestoreNewsModel {
    fun lastVisitedKey(): String
}
