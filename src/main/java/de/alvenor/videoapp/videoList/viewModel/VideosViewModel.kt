/*
 * Exposes video-list queries and filter and sort state to the UI, forwarding almost every call to
 * a VideosListUseCase. Construction resolves Koin dependencies and pushes three of them into the
 * use case, also handing the API request service to the server-delivered videos model, so the use
 * case is wired before any query can run. Queries return bolts Tasks, and the downloaded list is
 * wrapped in an already-completed Task so callers handle both the same way. Its own logic is
 * navigation only: when connected it opens the categories screen for the AlveNorVideos category,
 * otherwise the offline screen.
 */
package de.alvenor.videoapp.videoList.viewModel

import android.content.Context

import bolts.Task
import bolts.TaskCompletionSource

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsModel
import de.alvenor.videoapp.global.BaseViewModel
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.IServerDeliveredVideosModel
import de.alvenor.videoapp.global.model.IVideosModel
import de.alvenor.videoapp.global.model.vo.SearchFilterListItemVO
import de.alvenor.videoapp.global.model.vo.VideoSortVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.home.HomeVideosCategoriesVerticalFragment
import de.alvenor.videoapp.offline.OfflineFragment
import de.alvenor.videoapp.videoList.domain.VideosListUseCase

import org.koin.java.KoinJavaComponent.inject

class VideosViewModel(private val useCase: VideosListUseCase) : BaseViewModel() {

    /**
     * Each model is a lazy Koin lookup resolved on first read; the init block forces the first
     * four, while categories and connectivity are resolved only when showVideoCategoriesScreen
     * runs.
     */
    private val mVideosModel by inject<IVideosModel>(IVideosModel::class.java)
    private val mDownloadsModel by inject<IDownloadsModel>(IDownloadsModel::class.java)
    private val mServerDeliveredVideosModel by inject<IServerDeliveredVideosModel>(IServerDeliveredVideosModel::class.java)
    private val mApiRequestService by inject<IApiRequestService>(IApiRequestService::class.java)
    private val mCategoriesModel by inject<ICategoriesModel>(ICategoriesModel::class.java)
    private val mConnectivityModel by inject<IConnectivityModel>(IConnectivityModel::class.java)

    init {
        useCase.apply {
            mVideoModel = this@VideosViewModel.mVideosModel
            mDownloadsModel = this@VideosViewModel.mDownloadsModel
            mServerDeliveredVideosModel = this@VideosViewModel.mServerDeliveredVideosModel
            // Inside apply this name resolves to the use case's property just assigned above, so
            // the same model receives the API request service before any query reaches it.
            mServerDeliveredVideosModel.also { serverDeliveredVideosModel ->
                serverDeliveredVideosModel.initializeApiRequestService(
                    this@VideosViewModel.mApiRequestService
                )
            }
        }
    }

    /**
     * Without explicit values, offset 0 and limit 30 are passed to the use case.
     */
    fun getVideosForCategoryId(
        context: Context,
        categoryId: Int,
        offset: Int = 0,
        limit: Int = 30
    ): Task<List<FirestoreVideoVO>> {
        return useCase.getVideosForCategoryId(context, categoryId, offset, limit)
    }


    fun getVideosWithIds(
        context: Context,
        videoIds: List<Int>
    ): Task<List<FirestoreVideoVO>> {
        return useCase.getVideosWithIds(context, videoIds)
    }

    fun getVideoVoPerSubTitle(
        context: Context,
        keyWord: String,
        limit: Int
    ): Task<List<FirestoreVideoVO>> {
        return useCase.getVideoVoPerSubTitle(context, keyWord, limit)
    }

    /**
     * Computed on every read, so it returns whatever the use case yields at that moment instead of
     * a Task cached here.
     */
    val filteredVideos: Task<List<FirestoreVideoVO>> get() {
        return useCase.filteredVideos
    }

    fun getSortType(): VideoSortVO.SortBy {
        return useCase.sortType
    }

    fun getVideosForCategory(
        context: Context,
        type: FirestoreCategoryVO.Type
    ): Task<List<FirestoreVideoVO>> {
        return useCase.getVideosForCategory(context, type)
    }

    /**
     * Reads the favorite ids from the use case and routes them through the ordinary id lookup, so
     * favorites resolve exactly like any other id list.
     */
    fun getFavoritesList(context: Context): Task<List<FirestoreVideoVO>> {
        return getVideosWithIds(context, useCase.favoritesList)
    }

    fun isBookmarked(videoId: Int): Boolean {
        return useCase.isBookmarked(videoId)
    }

    fun isFavorite(videoId: Int): Boolean {
        return useCase.isFavorite(videoId)
    }

    /**
     * The use case list is read on each access and set as the result at once, so the returned Task
     * is already complete.
     */
    val downloadedVideoVOs: Task<List<FirestoreVideoVO>> get() {
        val task = TaskCompletionSource<List<FirestoreVideoVO>>()
        task.setResult(useCase.downloadedVideoVOs)
        return task.task
    }

    fun setFiltersSortType(sortType: VideoSortVO.SortBy) {
        useCase.setFiltersSortType(sortType)
    }

    fun setFilterCategories(categoryFilterVOs: List<SearchFilterListItemVO>) {
        useCase.setFilterCategories(categoryFilterVOs)
    }

    fun getFilteredVideoSortVOsFor(type: FirestoreCategoryVO.Type): ArrayList<VideoSortVO> {
        return useCase.getFilteredVideoSortVOsFor(type)
    }

    val filterSortTypes: VideoSortVO.SortBy get() {
        return useCase.filterSortTypes
    }

    val filterCategories: List<SearchFilterListItemVO> get() {
        return useCase.filterCategories
    }

    fun filterByCategory(
        videoVOs: List<FirestoreVideoVO>,
        categories: List<SearchFilterListItemVO>
    ): List<FirestoreVideoVO> {
        return useCase.filterByCategory(videoVOs, categories)
    }

    fun getDefaultSortVO(type: FirestoreCategoryVO.Type): VideoSortVO {
        return useCase.getDefaultSortVO(type)
    }

    /**
     * Null when the use case holds no such category.
     */
    fun getLatestVideosCategory(): FirestoreCategoryVO? {
        return useCase.latestVideosCategory
    }

    private fun getAlveNorVideosCategoryVO(): FirestoreCategoryVO? {
        return mCategoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.AlveNorVideos)
    }

    /**
     * When connected but no AlveNorVideos category exists, nothing navigates; the breadcrumb,
     * possibly null, goes on unchanged.
     */
    fun showVideoCategoriesScreen(breadcrumb: ArrayList<String>?) {
        if (mConnectivityModel.isConnected()) {
            getAlveNorVideosCategoryVO()?.let {
                HomeVideosCategoriesVerticalFragment.navToThis(it, breadcrumb)
            }
        } else {
            OfflineFragment.navToThis(breadcrumb)
        }
    }
}
