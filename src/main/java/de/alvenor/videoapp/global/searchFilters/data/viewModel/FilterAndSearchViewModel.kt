/*
 * Exposes search and filter state to the screens by delegating nearly every property and call to
 * FilterAndSearchUseCase, so the filter data itself lives in the use case and this class keeps
 * none of it. Each filter category (duration, levels, styles, teachers, efforts, more options) has
 * separate applied and submitted selections in the use case, and sorting has a matching working
 * and submitted pair. The usual flow is to set up the options with initFilterOptions, change
 * selections, then call applyFilters and submitFilters. Both return bolts Tasks, and submitFilters
 * yields the matching videos a page at a time. The class adds two things of its own: Koin-injected
 * services that it hands to the use case, and a connectivity check that opens the offline screen.
 */
package de.alvenor.videoapp.global.searchFilters.data.viewModel

import android.content.Context

import bolts.Task

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.BaseViewModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.searchFilters.FilterAndSearchUseCase
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterCategoryTeacher
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterOptionDurationAndLevelAndEffortResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterOptionMoreResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.SearchSortBy
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.services.firestore.FirestoreStylesService
import de.alvenor.videoapp.global.services.firestore.FirestoreTeacherService
import de.alvenor.videoapp.global.services.firestore.FirestoreVideoService
import de.alvenor.videoapp.global.services.firestore.IFirestoreStylesService
import de.alvenor.videoapp.global.services.firestore.IFirestoreTeacherService
import de.alvenor.videoapp.global.services.firestore.IFirestoreVideoService
import de.alvenor.videoapp.offline.OfflineFragment
import de.alvenor.videoapp.programs.vos.FilterCategoryStyle

import java.util.Locale

import org.koin.java.KoinJavaComponent

class FilterAndSearchViewModel(private val useCase: FilterAndSearchUseCase) : BaseViewModel() {

    /**
     * Each dependency is resolved lazily through Koin on first access, not when the view model is
     * built.
     */
    private val connectivityModel: IConnectivityModel by KoinJavaComponent.inject(IConnectivityModel::class.java)
    private val mApiRequestService: IApiRequestService by KoinJavaComponent.inject(IApiRequestService::class.java)
    /**
     * These are looked up under the interface key but typed as the concrete Firestore service
     * classes that initFilterOptions hands to the use case.
     */
    private val firestoreTeacherService: FirestoreTeacherService by KoinJavaComponent.inject(IFirestoreTeacherService::class.java)
    private val firestoreStylesService: FirestoreStylesService by KoinJavaComponent.inject(IFirestoreStylesService::class.java)
    private val firestoreVideoService: FirestoreVideoService by KoinJavaComponent.inject(IFirestoreVideoService::class.java)

    //Setup

    fun areFilterOptionsInitialised(): Boolean {
        // This only reports the use case's flag, so callers can skip a second initFilterOptions
        // when the options are already loaded.
        return useCase.filterOptionsAreInitialised
    }

    /**
     * This first touches the four injected services, so Koin resolves them here if nothing has
     * yet. The returned Task completes when the use case has finished loading the options.
     */
    fun initFilterOptions(context: Context): Task<Void> {
        return useCase.initFilterOptions(context, mApiRequestService, firestoreTeacherService, firestoreStylesService, firestoreVideoService)
    }

    fun clearFilterOptions() {
        // Returning the use case call here just yields Unit; clearing happens entirely inside the
        // use case.
        return useCase.clearFilterOptions()
    }

    // Sorting

    var searchSortBy: List<SearchSortBy>
        get() = useCase.searchSortBy
        set(value) { useCase.searchSortBy = value }

    /**
     * Submitted sorting is kept apart from searchSortBy, matching the applied-versus-submitted
     * split the filters use.
     */
    var searchSortBySubmitted: MutableList<SearchSortBy>
        get() = useCase.searchSortBySubmitted
        set(value) { useCase.searchSortBySubmitted = value }

    // Search Operations

    var videoMatchesCount: Int
        get() = useCase.videoMatchesCount
        set(value) { useCase.videoMatchesCount = value }

    /**
     * This is read-only here because the result list comes from the use case's searches and is not
     * set by screens.
     */
    val latestVideoMatches: List<FirestoreVideoVO> get() = useCase.latestVideoMatches

    var searchKeywords: String
        get() = useCase.searchKeywords
        set(value) { useCase.searchKeywords = value }

    // Filter Options ( to be shown to users )

    var filterDurations: List<FilterOptionDurationAndLevelAndEffortResponse>
        get() = useCase.filterDurations
        set(value) { useCase.filterDurations = value }

    var filterLevels: List<FilterOptionDurationAndLevelAndEffortResponse>
        get() = useCase.filterLevels
        set(value) { useCase.filterLevels = value }

    var filterStyles: List<FilterCategoryStyle>
        get() = useCase.filterStyles
        set(value) { useCase.filterStyles = value }

    var filterTeachers: List<FilterCategoryTeacher>
        get() = useCase.filterTeachers
        set(value) { useCase.filterTeachers = value }

    var filterEfforts: List<FilterOptionDurationAndLevelAndEffortResponse>
        get() = useCase.filterEfforts
        set(value) { useCase.filterEfforts = value }

    var filterMoreOptions: List<FilterOptionMoreResponse>
        get() = useCase.filterMoreOptions
        set(value) { useCase.filterMoreOptions = value }

    // GET APPLIED Filters

    val appliedFilterDuration: MutableList<Int> get() = useCase.appliedFilterDuration
    /**
     * Applied selections are exposed as mutable lists of integers, one per category, kept apart
     * from the private submitted lists read below.
     */
    val appliedFilterLevels: MutableList<Int> get() = useCase.appliedFilterLevels
    val appliedFilterStyles: MutableList<Int> get() = useCase.appliedFilterStyles
    val appliedFilterTeachers: MutableList<Int> get() = useCase.appliedFilterTeachers
    val appliedFilterEfforts: MutableList<Int> get() = useCase.appliedFilterEfforts
    val appliedFilterMoreOptions: MutableList<Int> get() = useCase.appliedFilterMoreOptions

    // GET SUBMITTED Filters

    private fun getSubmittedFilterDuration(): List<Int> = useCase.submittedFilterDuration
    private fun getSubmittedFilterLevels(): List<Int> = useCase.submittedFilterLevels
    private fun getSubmittedFilterStyles(): List<Int> = useCase.submittedFilterStyles
    private fun getSubmittedFilterTeachers(): List<Int> = useCase.submittedFilterTeachers
    private fun getSubmittedFilterEfforts(): List<Int> = useCase.submittedFilterEfforts
    private fun getSubmittedFilterMoreOptions(): List<Int> = useCase.submittedFilterMoreOptions

    // IS Filter APPLIED || SUBMITTED

    fun isFilterVideoDurationApplied(): Boolean = useCase.isFilterVideoDurationApplied
    /**
     * Each category has an applied check and a submitted check, so a screen can tell pending
     * changes from ones already sent.
     */
    fun isFilterVideoDurationSubmitted(): Boolean = useCase.isFilterVideoDurationSubmitted

    fun isFilterLevelsApplied(): Boolean = useCase.isFilterLevelsApplied
    fun isFilterLevelsSubmitted(): Boolean = useCase.isFilterLevelsSubmitted

    fun isFilterStylesApplied(): Boolean = useCase.isFilterStylesApplied
    fun isFilterStylesSubmitted(): Boolean = useCase.isFilterStylesSubmitted

    fun isFilterTeachersApplied(): Boolean = useCase.isFilterTeachersApplied
    fun isFilterTeachersSubmitted(): Boolean = useCase.isFilterTeachersSubmitted

    fun isFilterEffortsApplied(): Boolean = useCase.isFilterEffortsApplied
    fun isFilterEffortsSubmitted(): Boolean = useCase.isFilterEffortsSubmitted

    fun isFilterMoreOptionsApplied(): Boolean = useCase.isFilterMoreOptionsApplied
    fun isFilterMoreOptionsSubmitted(): Boolean = useCase.isFilterMoreOptionsSubmitted

    // Presentational ( convenience )

    fun isThereAppliedFilters(): Boolean = useCase.hasAppliedFilters
    /**
     * Applied and submitted states are answered separately, so one can be true while the other is
     * false.
     */
    fun isThereSubmittedFilters(): Boolean = useCase.hasSubmittedFilters

    private fun getLastFilterSubmissionTimestamp(): Long = useCase.lastFilterSubmissionTimestamp
    private fun setLastFilterSubmissionTimestamp(value: Long) { useCase.lastFilterSubmissionTimestamp = value }

    private fun getLastFilterApplianceTimestamp(): Long = useCase.lastFilterApplianceTimestamp
    private fun setLastFilterApplianceTimestamp(value: Long) { useCase.lastFilterApplianceTimestamp = value }

    /**
     * Whether submitting is allowed is decided in the use case; this only passes the answer on.
     */
    fun getAllowSubmit(): Boolean = useCase.isSubmissionAllowed()

    private fun isResettingAllInProgress(): Boolean = useCase.isResettingAllInProgress
    private fun setResettingAllInProgress(value: Boolean) { useCase.isResettingAllInProgress = value }

    fun resetVideoLength() = useCase.resetVideoDuration()
    fun resetFilterLevels() = useCase.resetFilterLevels()
    fun resetFilterStyles() = useCase.resetFilterStyles()
    fun resetFilterTeachers() = useCase.resetFilterTeachers()
    fun resetFilterEfforts() = useCase.resetFilterEfforts()
    fun resetFilterMoreOptions() = useCase.resetFilterMoreOptions()
    /**
     * silentMode defaults to false, so Kotlin callers can omit it. The flag is forwarded unchanged
     * to the use case.
     */
    fun resetAllFilters(silentMode: Boolean = false) = useCase.resetAllFilters(silentMode)

    /**
     * This discards selections that are applied but not yet submitted, leaving the submitted
     * selections in place.
     */
    fun resetNotSubmittedButAppliedFiltersLocally() = useCase.resetNotSubmittedButAppliedFiltersLocally()
    fun resetSearch() = useCase.resetSearch()

    fun getSubmittedFiltersCount(): Int = useCase.getSubmittedFiltersCount()
    /**
     * The getter calls the use case on every access, so each read returns a freshly built map, not
     * a cached one.
     */
    val submittedFilters: Map<String, String> get() = useCase.getSubmittedFilters()

    /**
     * considerFilters tells the use case whether the text search should also honour the filters.
     */
    fun performTextualSearch(context: Context, keywords: String, considerFilters: Boolean) = useCase.performTextualSearch(context, keywords, considerFilters)

    fun applyFilters(): Task<Any> {
        // The result is an untyped Task, so callers should only rely on its completion or failure.
        return useCase.applyFilters()
    }

    /**
     * offset and limit page through the matches. The defaults fetch the first 30 videos; the next
     * page would be offset 30 with limit 30, covering matches 31 to 60.
     */
    fun submitFilters(context: Context, considerSearchKeywords: Boolean, offset: Int = 0, limit: Int = 30): Task<List<FirestoreVideoVO>> {
        return useCase.submitFilters(context, considerSearchKeywords, offset, limit)
    }

    /**
     * Context is used only to fetch the localized filter title, which goes with the breadcrumb to
     * the offline screen.
     */
    private fun showOfflineScreen(context: Context, breadcrumb: ArrayList<String>?) {
        val filterStr = context.getString(R.string.text_filter)
        OfflineFragment.navToThis(breadcrumb, filterStr)
    }

    /**
     * This has a side effect: with no connection it navigates to the offline screen and returns
     * false, so callers should stop loading content. With a connection it returns true and does
     * not navigate.
     */
    fun isContentAvailable(context: Context, breadcrumb: ArrayList<String>?): Boolean {
        if (!connectivityModel.isConnected()) {
            showOfflineScreen(context, breadcrumb)
            return false
        }
        return true
    }

    /**
     * The supplied Context is passed to the use case, which decides the Locale to present content
     * in.
     */
    fun getPresentationLanguage(activity: Context): Locale {
        return useCase.getPresentationLanguage(activity)
    }

}
