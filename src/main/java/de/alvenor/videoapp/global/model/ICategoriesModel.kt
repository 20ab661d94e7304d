/*
 * Declares category access: initCategories loads the categories asynchronously through the given
 * Firestore service, and the two getters look one up by type or id, either possibly returning
 * null.
 */
package de.alvenor.videoapp.global.model

import bolts.Task

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.services.firestore.IFirestoreCategoriesService

/**
 * Interface for CategoriesModel.
 * The categories are loaded from [IFirestoreCategoriesService].
 */
interface ICategoriesModel {

    fun initCategories(firestoreCategoriesService: IFirestoreCategoriesService) : Task<List<FirestoreCategoryVO>>

    fun getCategoryVoByType(type: FirestoreCategoryVO.Type) : FirestoreCategoryVO?

    fun getCategoryVOWithId(id: String) : FirestoreCategoryVO?
}
