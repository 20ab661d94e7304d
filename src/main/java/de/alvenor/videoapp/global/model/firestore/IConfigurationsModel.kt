/*
 * Contract for app configuration: setup(context) loads it asynchronously, and the properties
 * return whatever has been loaded so far.
 */
package de.alvenor.videoapp.global.model.firestore

import android.content.Context

import bolts.Task

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreGdprVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreOfferVO

interface IConfigurationsModel {
    val assetBaseUrl: String?
    val defaultOfferVO: FirestoreOfferVO?
    val discountOfferVO: FirestoreOfferVO?
    val gdprForestoreVOs: List<FirestoreGdprVO>
    fun setup(context: Context): Task<Any>
}
