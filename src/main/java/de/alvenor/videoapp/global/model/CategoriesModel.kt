/*
 * Builds the app's category menu from a fetched list. initCategories waits for the categories
 * service, then rebuilds the shared list in mCategories. That list holds five built-in top-level
 * entries, and the fetched categories become the subcategories of the AlveNor videos entry. The
 * lookup methods read the same list, so they only see results once the fetch has finished.
 */
package de.alvenor.videoapp.global.model

import bolts.Task
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.services.firestore.IFirestoreCategoriesService

//
// MARK:  - CategoriesModel -
//
class CategoriesModel : ICategoriesModel {
    /**
     * Set once in init and never reassigned, so each !! below always finds a list.
     */
    private var mCategories: MutableList<FirestoreCategoryVO>? = null

    init {
        mCategories = ArrayList()
    }

    //
    // MARK:  - ICategoriesModel -
    //
    override fun initCategories(firestoreCategoriesService: IFirestoreCategoriesService): Task<List<FirestoreCategoryVO>> {
        // The continuation returns mCategories itself through a cast, not a copy. A later
        // initCategories call clears and refills the very list that earlier callers are holding.
        return firestoreCategoriesService.getCategories().continueWith { task ->
            setCategories(task.result.toMutableList())
            mCategories as List<FirestoreCategoryVO>
        }
    }

    /**
     * Built-in entries are added around the fetched data, then position decides the final order.
     * sortBy is stable, so equal positions keep insertion order: My AlveNor (inserted at index
     * 0), AlveNor videos, favorites, downloads, search.
     */
    private fun setCategories(categories: List<FirestoreCategoryVO>) {
        // After the clear, only the five add calls below put entries back. The top level therefore
        // holds exactly the built-in entries, and all fetched data sits one level down.
        mCategories!!.clear()
        addAlveNorVideosCategoryVO(categories)
        addMyAlveNorCategoryVO()
        addFavoriteCategoryVO()
        addDownloadsCategoryVO()
        addSearchCategoryVO()
        mCategories!!.forEach {
            // A subcategory with a null position sorts as 0. For example, positions null, 2 and 0
            // come out as null, 0, 2, because the sort is stable.
            it.subcategories?.sortBy { sub ->
                sub.position ?: 0
            }
        }
        mCategories!!.sortBy { it.position ?: 0 }
    }

    override fun getCategoryVoByType(type: FirestoreCategoryVO.Type): FirestoreCategoryVO? {
        // Searches only the five top-level entries, never subcategories, and returns the first
        // entry in sorted order that has a matching type.
        return mCategories!!.firstOrNull { it.type == type }
    }

    override fun getCategoryVOWithId(id: String): FirestoreCategoryVO? {
        // Besides an exact id match, this accepts a substring of the text form of ids. If that
        // text contains "123", a lookup of "12" also matches. The search covers only top-level
        // entries, and the first match wins.
        return mCategories!!.firstOrNull { category -> id == category.id.toString() || category.ids.toString().contains(id) }
    }


    private fun addMyAlveNorCategoryVO() {
        val categoryVO = FirestoreCategoryVO()
        // This is the only built-in entry given an explicit id, so looking up "-1" finds it.
        categoryVO.id = -1
        categoryVO.nameStringResource = R.string.main_menu_my_alvenor
        categoryVO.type = FirestoreCategoryVO.Type.MyAlveNor
        categoryVO.subcategories = ArrayList()

        var subcategoryVO: FirestoreCategoryVO
        subcategoryVO = FirestoreCategoryVO()
        subcategoryVO.nameStringResource = R.string.main_menu_latest_videos
        subcategoryVO.type = FirestoreCategoryVO.Type.LatestVideos
        subcategoryVO.isSubcategory = true
        // Each child records its parent's type and so points back to My AlveNor.
        subcategoryVO.parentCategoryType = categoryVO.type
        categoryVO.subcategories?.add(subcategoryVO)

        subcategoryVO = FirestoreCategoryVO()
        subcategoryVO.nameStringResource = R.string.main_menu_goodrated_videos
        subcategoryVO.type = FirestoreCategoryVO.Type.RatedGood
        subcategoryVO.isSubcategory = true
        subcategoryVO.parentCategoryType = categoryVO.type
        categoryVO.subcategories?.add(subcategoryVO)

        subcategoryVO = FirestoreCategoryVO()
        subcategoryVO.nameStringResource = R.string.main_menu_suggested_videos
        subcategoryVO.type = FirestoreCategoryVO.Type.Recommended
        subcategoryVO.isSubcategory = true
        subcategoryVO.parentCategoryType = categoryVO.type
        categoryVO.subcategories?.add(subcategoryVO)
        mCategories!!.add(0, categoryVO)
    }

    private fun addAlveNorVideosCategoryVO(categories: List<FirestoreCategoryVO>) {
        val categoryVO = FirestoreCategoryVO()
        categoryVO.nameStringResource = R.string.title_yoga_videos
        categoryVO.type = FirestoreCategoryVO.Type.AlveNorVideos
        // Copies the list but not its elements, so the next line changes the type of the fetched
        // objects in place.
        categoryVO.subcategories = ArrayList(categories)
        categoryVO.subcategories?.forEach { it.type = categoryVO.type }
        mCategories!!.add(categoryVO)
    }

    private fun addFavoriteCategoryVO() {
        val categoryVO = FirestoreCategoryVO()
        categoryVO.nameStringResource = R.string.main_menu_user_lists_entry
        categoryVO.type = FirestoreCategoryVO.Type.UserFavorites
        categoryVO.subcategories?.forEach { it.type = categoryVO.type }
        mCategories!!.add(categoryVO)
    }

    private fun addDownloadsCategoryVO() {
        val categoryVO = FirestoreCategoryVO()
        categoryVO.nameStringResource = R.string.main_menu_downloads_entry
        categoryVO.type = FirestoreCategoryVO.Type.UserDownloads
        mCategories!!.add(categoryVO)
    }

    private fun addSearchCategoryVO() {
        val categoryVO = FirestoreCategoryVO()
        categoryVO.type = FirestoreCategoryVO.Type.Search
        categoryVO.nameStringResource = R.string.main_menu_search_entry
        mCategories!!.add(categoryVO)
    }


}
