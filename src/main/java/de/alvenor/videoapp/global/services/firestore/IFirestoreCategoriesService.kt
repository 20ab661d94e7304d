/*
 * Declares Bolts Task lookups for every category or one category by id.
 */
package de.alvenor.videoapp.global.services.firestore

import bolts.Task
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO

interface IFirestoreCategoriesService {
    fun getCategories(): Task<List<FirestoreCategoryVO>>
    fun getCategory(id: String): Task<FirestoreCategoryVO>
}
