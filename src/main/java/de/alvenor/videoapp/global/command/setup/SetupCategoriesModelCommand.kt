/*
 * Loads the categories model from the Firestore categories service when run, by handing the
 * service to the model so it can fetch the data itself.
 */
package de.alvenor.videoapp.global.command.setup

import bolts.Task

import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.services.firestore.IFirestoreCategoriesService

import org.koin.java.KoinJavaComponent.get

class SetupCategoriesModelCommand : ACommand<List<FirestoreCategoryVO>>() {

    private val mCategoryModel: ICategoriesModel = get(ICategoriesModel::class.java)
    private val mFirestoreCategoriesService: IFirestoreCategoriesService = get(IFirestoreCategoriesService::class.java)

    override fun execute(): Task<List<FirestoreCategoryVO>> {
        // The model's own task is returned unchanged, so callers wait on the loaded category list
        // and see any fault from the load.
        return mCategoryModel.initCategories(mFirestoreCategoriesService)
    }

}
