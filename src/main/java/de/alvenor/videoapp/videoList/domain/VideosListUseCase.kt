/*
 * Gathers the video, server-delivered list, filter, category and download models behind one facade
 * for the video list. Most members pass straight through to one model. getVideosForCategory first
 * picks a server-delivered id list by category type, then fetches those videos by id through the
 * video model. The three lateinit models must be assigned before any member that reads them is
 * used. The categories and filter models come from Koin and are looked up lazily on first access.
 */
package de.alvenor.videoapp.videoList.domain

import android.content.Context

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.downloads.interfaces.IDownloadsModel
import de.alvenor.videoapp.global.model.FilterVideosAndProgrammesModel
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.IServerDeliveredVideosModel
import de.alvenor.videoapp.global.model.IVideosModel
import de.alvenor.videoapp.global.model.vo.SearchFilterListItemVO
import de.alvenor.videoapp.global.model.vo.UserVideoVO
import de.alvenor.videoapp.global.model.vo.VideoSortVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO

import java.util.ArrayList

import org.koin.java.KoinJavaComponent.inject

class VideosListUseCase  {

    /**
     * Resolved through Koin only when first read, so a missing Koin definition fails at that first
     * use rather than at construction.
     */
    private val categoriesModel: ICategoriesModel by inject(ICategoriesModel::class.java)
    private val mFilterVideosModel : FilterVideosAndProgrammesModel by inject(
       FilterVideosAndProgrammesModel::class.java)

    /**
     * Models
     * */

    lateinit var mServerDeliveredVideosModel: IServerDeliveredVideosModel
    /**
     * Like the two lateinit models beside it, this must be set from outside before use; any
     * earlier read throws UninitializedPropertyAccessException.
     */
    lateinit var mVideoModel: IVideosModel
    lateinit var mDownloadsModel : IDownloadsModel

    /**
     * Methods
     * */

    fun getVideosForCategoryId(context : Context, categoryId : Int, offset : Int = 0, limit : Int = 30
    ) : Task<List<FirestoreVideoVO>> {
        // With the defaults, a call with only context and categoryId asks for offset 0 and limit
        // 30, the first 30 videos.
        return mVideoModel.getVideosForCategoryId(context, categoryId, offset, limit)
    }

    fun getVideosWithIds(context : Context, videoIds : List<Int>) : Task<List<FirestoreVideoVO>> {

        return mVideoModel.getVideosWithIds(context, videoIds)
    }



    fun getVideoVoPerSubTitle ( context : Context, keyWord : String, limit: Int) : Task<List<FirestoreVideoVO>> {

        return mVideoModel.getVideoVoPerSubTitle(context, keyWord, limit)
    }

    fun getVideosForCategory(context : Context, type : FirestoreCategoryVO.Type) : Task<List<FirestoreVideoVO>> {

        // The ids stay empty when the type is not one of the three handled below or when the
        // matching server list is null, and the empty list is still passed on to getVideosWithIds.
        val videoIds = ArrayList<Int>()

        when (type)
        {
            // For example, RatedGood copies every id from the good-rated list, and those ids later
            // select the returned videos.
            FirestoreCategoryVO.Type.RatedGood -> {
                val userVideoVO = this.getGoodRatedVideosList()
                if(userVideoVO != null) {
                    videoIds.addAll(userVideoVO.videoIds)
                }
            }
            FirestoreCategoryVO.Type.LatestVideos -> {
                val userVideoVO = this.getLatestVideosList()
                if(userVideoVO != null) {
                    videoIds.addAll(userVideoVO.videoIds)
                }
            }
            FirestoreCategoryVO.Type.Recommended -> {
                val userVideoVO = this.getProposedVideosList()
                if(userVideoVO != null) {
                    videoIds.addAll(userVideoVO.videoIds)
                }
            }
            else->{
               //nothing
            }
        }

        // The returned task comes from the video model; this method adds no ordering or filtering
        // of its own.
        return this.getVideosWithIds(context,videoIds)
    }

    /**
     * The filter model returns its videos synchronously, so they are wrapped in a Task that is
     * already completed. This lets callers handle them with the same Task API as the fetch
     * methods. The value is read again on every access.
     */
    val filteredVideos : Task<List<FirestoreVideoVO>> get() {

       val source = TaskCompletionSource<List<FirestoreVideoVO>>()



        source.setResult(mFilterVideosModel.filteredVideoVOs)

        return source.task
    }

    /**
     * Returns the same value as filterSortTypes; both read the sort type stored by
     * setFiltersSortType.
     */
    val sortType: VideoSortVO.SortBy get() {

       return mFilterVideosModel.sortType

    }

    val favoritesList: List<Int> get() {
       return mVideoModel.favoritesList
    }

    fun isBookmarked(videoId : Int) : Boolean {
       return mVideoModel.isBookmarked(videoId)
    }

    fun isFavorite(videoId : Int) : Boolean {
       return mVideoModel.isFavourite(videoId)

    }

    fun setFiltersSortType(sortType : VideoSortVO.SortBy) {
       mFilterVideosModel.sortType = sortType
    }

    fun setFilterCategories(categoryFilterVOs : List<SearchFilterListItemVO>) {
        mFilterVideosModel.filterCategories = categoryFilterVOs
    }



    fun getFilteredVideoSortVOsFor(type : FirestoreCategoryVO.Type): ArrayList<VideoSortVO> {
        return mFilterVideosModel.getVideoSortVOsFor(type)
    }

    val filterSortTypes : VideoSortVO.SortBy get() {
        return mFilterVideosModel.sortType
    }

    val filterCategories : List<SearchFilterListItemVO> get() {
        // A null list in the filter model becomes an empty list, so callers never receive null.
        return mFilterVideosModel.filterCategories ?: listOf()
    }

    fun filterByCategory(videoVOs : List<FirestoreVideoVO>,
                         categories : List<SearchFilterListItemVO>) : List<FirestoreVideoVO>{
        return mFilterVideosModel.filterByCategory(videoVOs, categories)
    }

    /**
     * These three private readers return null when the server has no such list, and
     * getVideosForCategory checks for that.
     */
    private fun getLatestVideosList(): UserVideoVO? {
       return mServerDeliveredVideosModel.getLatestVideosList()
    }

    private fun getGoodRatedVideosList(): UserVideoVO? {
       return mServerDeliveredVideosModel.getGoodRatedVideosList()
    }

    private fun getProposedVideosList(): UserVideoVO? {
       return mServerDeliveredVideosModel.getProposedVideosList()
    }

    val downloadedVideoVOs: List<FirestoreVideoVO> get() {
       return mDownloadsModel.getDownloadedVideoVOs()
    }

    fun getDefaultSortVO(type: FirestoreCategoryVO.Type): VideoSortVO {
       return mFilterVideosModel.getDefaultSortVO(type)
    }

    val latestVideosCategory: FirestoreCategoryVO? get() {
       // This returns the first subcategory of the MyAlveNor category. It is null when that
       // category is absent or has no subcategories.
       return categoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.MyAlveNor)?.subcategories?.getOrNull(0)
    }

}
