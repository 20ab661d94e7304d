/*
 * Builds the translated sort options for videos and programmes, holds the active search filter,
 * and loads a teacher's videos, handing the result to listeners through EventBus. initialize must
 * run first: it fills videoSortVOs, programSortVOs and the sort lookup map and creates
 * searchFilterVo. Until then resetSearchFilterVO does nothing, because searchFilterVo is null, and
 * getVideoSortVOByType returns null. Each completion of getVideosOfTeacher replaces
 * filteredVideoVOs and posts a FilteringComplete event with the list and a count string. The count
 * string uses totalSearchableVideos, which callers set.
 */
package de.alvenor.videoapp.global.model

import android.content.Context

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.global.helper.VideoFilterHelper
import de.alvenor.videoapp.global.model.vo.SearchFilterListItemVO
import de.alvenor.videoapp.global.model.vo.SearchFilterRangeVO
import de.alvenor.videoapp.global.model.vo.SearchFilterVO
import de.alvenor.videoapp.global.model.vo.VideoSortVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.firestore.IFirestoreVideoService
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager

import org.greenrobot.eventbus.EventBus
import org.koin.java.KoinJavaComponent.inject

/**
 * The model for filtering videos and programmes and for providing the available sort options.
 *
 * The filter categories are saved in [SearchFilterVO] for use in a filter dialog.
 * An observer can listen to events of type [FilterVideosModelEvent] to get the filtered videos.
 */
class FilterVideosAndProgrammesModel internal constructor() {

    /**
     * These three dependencies are resolved lazily through Koin on first access, not when the
     * model is constructed.
     */
    private val videosModel: IVideosModel by inject(IVideosModel::class.java)
    private val firestoreVideoService: IFirestoreVideoService by inject(IFirestoreVideoService::class.java)
    private val internationalisationManager: InternationalizationManager by inject(InternationalizationManager::class.java)

    var filterCategories: List<SearchFilterListItemVO>? = null

    /**
     * Returns the currently active [SearchFilterVO].
     *
     * @return [SearchFilterVO]
     */
    var searchFilterVo: SearchFilterVO? = null
        private set

    /**
     * The total number of videos that are available for filtering.
     */
    var totalSearchableVideos: Int = 0

    private var mSortType: VideoSortVO.SortBy = VideoSortVO.SortBy.Newest
    var filteredVideoVOs: MutableList<FirestoreVideoVO> = ArrayList()
    val videoSortVOs = ArrayList<VideoSortVO>()
    val programSortVOs = ArrayList<VideoSortVO>()
    /**
     * Holds only the video sort types, not the programme ones, so getVideoSortVOByType finds only
     * entries built from the Videos list type.
     */
    private val videoSortVoMap = HashMap<VideoSortVO.SortBy, VideoSortVO>()

    var sortType: VideoSortVO.SortBy
        get() = mSortType
        set(value) {
            if (value != mSortType) {
                this.mSortType = value
            }
        }

    /**
     * Shows filtered count over total, for example 12 filtered of 340 searchable gives "(12/340)".
     */
    private val filterCountString: String
        get() {
            return "(${filteredVideoVOs.size}/$totalSearchableVideos)"

        }

    /**
     * Changes the existing filter in place: it clears the selection flags on the category, teacher
     * and style lists and replaces levels and both ranges with fresh values.
     */
    fun resetSearchFilterVO() {
        searchFilterVo?.title = ""

        resetFilterVOs(searchFilterVo?.filterVoMap?.get(VideoFilterHelper.FilterType.Category))
        resetFilterVOs(searchFilterVo?.filterVoMap?.get(VideoFilterHelper.FilterType.Teacher))
        resetFilterVOs(searchFilterVo?.filterVoMap?.get(VideoFilterHelper.FilterType.Style))

        searchFilterVo?.levels = ArrayList()
        searchFilterVo?.lengthRangeVO = SearchFilterRangeVO(0, 100, 100)
        searchFilterVo?.effortRangeVo = SearchFilterRangeVO(0, 4, null)
    }

    fun getVideosOfTeacher(context: Context,
                           filter: SearchFilterListItemVO): Task<Map<String, FirestoreVideoVO>> {
        val source = TaskCompletionSource<Map<String, FirestoreVideoVO>>()
        // continueWith (not onSuccess) so that errors also complete the returned task
        firestoreVideoService.getVideosOfTeacher(context, filter)
            .continueWith {
                // The list is replaced before the branch, so a failed load also publishes an empty
                // list and a count of zero.
                filteredVideoVOs = ArrayList()
                if (!it.isFaulted) {
                    // If getParsedVideoData returns null, the list stays empty, but the raw map is
                    // still passed to the returned task.
                    videosModel.getParsedVideoData(it.result)?.let { it1 -> filteredVideoVOs.addAll(it1) }
                    source.setResult(it.result)

                } else {
                    source.setError(it.error)
                }
                // The event is posted on both success and failure, and only after the returned
                // task has been completed.
                val eventToPost = FilterVideosModelEvent(FilterVideosModelEvent.Type.FilteringComplete)
                eventToPost.filterCountString = filterCountString
                eventToPost.filteredVideoVOs = filteredVideoVOs
                EventBus.getDefault().post(eventToPost)
            }
        return source.task
    }

    /**
     * With no filters, this returns the input list itself rather than a copy; otherwise it returns
     * a new list of the videos that VideoFilterHelper accepts.
     */
    fun filterByCategory(videoVOs: List<FirestoreVideoVO>, filterVOs: List<SearchFilterListItemVO>?): List<FirestoreVideoVO> {
        if (filterVOs == null || filterVOs.isEmpty()) return videoVOs
        val result = ArrayList<FirestoreVideoVO>()
        videoVOs.forEach {
            if (VideoFilterHelper.filterByCategory(it, filterVOs))
                result.add(it)
        }
        return result
    }

    private fun resetFilterVOs(filterVOs: List<SearchFilterListItemVO>?) {
        filterVOs?.forEach { filter -> filter.isSelected = false }
    }

    /**
     * The lists are cleared before they are refilled, so calling this again does not duplicate
     * entries. It also discards any previous filter and returns an already completed task with a
     * null result.
     */
    fun initialize(context: Context): Task<Any> {
        val localeToUse = internationalisationManager.getTargetPresentationLocale(context, null)

        val translatedVideoSortresources = VideoSortVO.SortBy.getValuesForLocaleAndListType(localeToUse, VideoSortVO.ListType.Videos)
        val translatedProgrammeSortresources = VideoSortVO.SortBy.getValuesForLocaleAndListType(localeToUse, VideoSortVO.ListType.Programmes)

        videoSortVOs.clear()
        videoSortVoMap.clear()

        for (videoSort in translatedVideoSortresources) {
            val vSort = VideoSortVO(videoSort, videoSort.labelResId)
            videoSortVOs.add(vSort)
            videoSortVoMap[videoSort] = vSort
        }

        // Programme sorts are rebuilt separately and are never added to videoSortVoMap.
        programSortVOs.clear()
        for (programmeSort in translatedProgrammeSortresources) {
            val pSort = VideoSortVO(programmeSort, programmeSort.labelResId)
            programSortVOs.add(pSort)
        }

        searchFilterVo = SearchFilterVO()

        return Task.forResult<Any>(null)
    }


    /**
     * Both numbers are the total, for example "(340/340)", which matches the state before any
     * filtering.
     */
    val defaultFilterCountString: String
        get() = "($totalSearchableVideos/$totalSearchableVideos)"

    fun getVideoSortVOsFor(type: FirestoreCategoryVO.Type) : ArrayList<VideoSortVO> {
        // Works on a copy, so inserting the default does not change the shared videoSortVOs. For
        // example, [A, B] with default D becomes [D, A, B].
        val videoSortVoList = ArrayList(videoSortVOs)

        if (type.hasDefaultSort())
            videoSortVoList.add(0, getDefaultSortVO(type))

        return videoSortVoList
    }

    /**
     * Builds a new VideoSortVO on each call from the category type's default sort and its label
     * resource.
     */
    fun getDefaultSortVO(type: FirestoreCategoryVO.Type) : VideoSortVO {
        return VideoSortVO(type.defaultSortType, type.defaultSortStringResource())
    }

    fun getVideoSortVOByType(type: VideoSortVO.SortBy): VideoSortVO? {
        return videoSortVoMap[type]
    }

    /**
     * Event that is fired after the videos have been filtered ([Type.FilteringComplete]).
     */
    class FilterVideosModelEvent internal constructor(val type: Type) {


        /**
         * These fields are set by the poster after construction; they stay null otherwise.
         */
        var filterCountString: String? = null
        var filteredVideoVOs: List<FirestoreVideoVO>? = null

        enum class Type {
            FilteringComplete
        }
    }
}
