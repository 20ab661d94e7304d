/*
 * Keeps the state behind a video filter and search screen and turns it into backend requests. Each
 * filter category has three lists: the options offered (loaded by initFilterOptions), the applied
 * selection the user is editing, and the submitted selection that search results are based on.
 * applyFilters sends the applied selection to update which options are disabled and the match
 * count. submitFilters copies applied into submitted and loads matching videos through
 * syncSearchChanges. Progress and results go out as EventBus events. initFilterOptions must run
 * first, because it stores the services that the request methods read.
 */
package de.alvenor.videoapp.global.searchFilters

import android.content.Context
import android.util.Log
import bolts.Task
import bolts.TaskCompletionSource
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.google.gson.Gson
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.model.vo.VideoSortVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.searchFilters.data.dataModel.ApplyFilterOptionCategoriesResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterCategoryTeacher
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterOptionCategoriesResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterOptionDurationAndLevelAndEffortResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterOptionMoreResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.SearchSortBy
import de.alvenor.videoapp.global.searchFilters.data.dataModel.VideoSearchResponse
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchRequestStartedEvent
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchUpdatedEvent
import de.alvenor.videoapp.global.searchFilters.events.OnFilterUpdateSubmittedEvent
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.services.firestore.IFirestoreStylesService
import de.alvenor.videoapp.global.services.firestore.IFirestoreTeacherService
import de.alvenor.videoapp.global.services.firestore.IFirestoreVideoService
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.programs.vos.FilterCategoryStyle
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Holds one user's filter and search session; every list and timestamp below is shared, changeable
 * state, read and written by the request callbacks.
 */
class FilterAndSearchUseCase(
    private val internationalisationManager: InternationalizationManager
) {

    //
    // Service dependencies
    //
    private lateinit var mApiRequestService: IApiRequestService
    /**
     * Set only in initFilterOptions; syncFilterChanges and syncSearchChanges read both services,
     * so calling them earlier throws for an uninitialised lateinit property.
     */
    private lateinit var mFirestoreVideoService: IFirestoreVideoService

    //
    // Performance viewer
    //
    private lateinit var trace: Trace

    //
    // Different states
    //
    private var filterOptionTeachersIsInitialised: Boolean = false
    /**
     * Both flags turn true once updateTeachersFilter and updateStylesFilter have run, and nothing
     * here sets them back to false.
     */
    private var filterOptionStylesIsInitialised: Boolean = false

    val filterOptionsAreInitialised: Boolean
        get() {
            // The lists must also be non-empty, so after clearFilterOptions this reads false even
            // though both flags stay true.
            return filterOptionTeachersIsInitialised && filterOptionStylesIsInitialised &&
                    filterTeachers.isNotEmpty() && filterStyles.isNotEmpty()
        }

    //
    // Results and search
    //
    var videoMatchesCount: Int = 0
    /**
     * Offered sort choices with labels already resolved from string resources;
     * searchSortBySubmitted, not this list, is what reaches the sort_by parameter.
     */
    var searchSortBy: List<SearchSortBy> = listOf()
    var searchSortBySubmitted: MutableList<SearchSortBy> = mutableListOf()
    /**
     * Grows across result pages without duplicate ids and is cleared by a first page (offset 0),
     * applyFilters, resetSearch or resetAllFilters.
     */
    var latestVideoMatches: MutableList<FirestoreVideoVO> = mutableListOf()
    /**
     * Sent as the title parameter only when a request asks for keywords and the text is not blank.
     */
    var searchKeywords: String = ""

    //
    // Filter options models
    //
    var filterDurations: List<FilterOptionDurationAndLevelAndEffortResponse> = listOf()
    var filterLevels: List<FilterOptionDurationAndLevelAndEffortResponse> = listOf()
    var filterStyles: List<FilterCategoryStyle> = listOf()
    var filterTeachers: List<FilterCategoryTeacher> = listOf()
    var filterEfforts: List<FilterOptionDurationAndLevelAndEffortResponse> = listOf()
    var filterMoreOptions: List<FilterOptionMoreResponse> = listOf()

    //
    // Applied filters
    //
    val appliedFilterDuration: MutableList<Int> = mutableListOf()

    /**
     * Ids the user has picked but not yet confirmed; applyFilters sends these to the server.
     */
    val appliedFilterLevels: MutableList<Int> = mutableListOf()

    val appliedFilterStyles: MutableList<Int> = mutableListOf()

    val appliedFilterTeachers: MutableList<Int> = mutableListOf()

    val appliedFilterEfforts: MutableList<Int> = mutableListOf()

    val appliedFilterMoreOptions: MutableList<Int> = mutableListOf()

    //
    // Submitted (confirmed) filters
    //
    val submittedFilterDuration: MutableList<Int> = mutableListOf()
    /**
     * Set only by submitFilters, as a copy of the applied list, and emptied by the reset methods;
     * search requests are built from these lists.
     */
    internal val submittedFilterLevels: MutableList<Int> = mutableListOf()
    internal val submittedFilterStyles: MutableList<Int> = mutableListOf()
    internal val submittedFilterTeachers: MutableList<Int> = mutableListOf()
    internal val submittedFilterEfforts: MutableList<Int> = mutableListOf()
    internal val submittedFilterMoreOptions: MutableList<Int> = mutableListOf()

    //
    // Submission Timestamps when applying or submitting filters
    //
    internal var lastFilterSubmissionTimestamp = -1L
    /**
     * Both start at -1 as "never happened". submitFilters sets them to the same moment, and each
     * successful applyFilters or submitSearch moves the appliance time forward.
     */
    internal var lastFilterApplianceTimestamp = -1L

    /**
     * While true, the single-category resets skip their own applyFilters call, so a bulk reset
     * sends one request or none.
     */
    internal var isResettingAllInProgress = false

    //
    // Filters: Appliance state checks
    //

    val isFilterVideoDurationApplied: Boolean
        get() = appliedFilterDuration.isNotEmpty()

    /**
     * Unlike the other categories, duration counts as submitted whenever its submitted list is
     * non-empty, without comparing it to the applied list.
     */
    val isFilterVideoDurationSubmitted: Boolean
        get() = submittedFilterDuration.isNotEmpty()

    val isFilterLevelsApplied: Boolean
        get() = appliedFilterLevels.isNotEmpty()

    val isFilterLevelsSubmitted: Boolean
        get() {
            // Compares in list order: submitted [1, 3] and applied [3, 1] make this false, so the
            // category counts as not submitted.
            return (submittedFilterLevels.isNotEmpty()
                    && submittedFilterLevels.toIntArray()
                        .contentEquals(appliedFilterLevels.toIntArray()))
        }

    val isFilterStylesApplied: Boolean
        get() = appliedFilterStyles.isNotEmpty()

    val isFilterStylesSubmitted: Boolean
        get() {
            return (submittedFilterStyles.isNotEmpty()
                    && submittedFilterStyles.toIntArray()
                        .contentEquals(appliedFilterStyles.toIntArray()))
        }

    val isFilterTeachersApplied: Boolean
        get() = appliedFilterTeachers.isNotEmpty()

    val isFilterTeachersSubmitted: Boolean
        get() {
            return (submittedFilterTeachers.isNotEmpty()
                    && submittedFilterTeachers.toIntArray()
                        .contentEquals(appliedFilterTeachers.toIntArray()))
        }

    val isFilterEffortsApplied: Boolean
        get() = appliedFilterEfforts.isNotEmpty()

    val isFilterEffortsSubmitted: Boolean
        get() {
            return (submittedFilterEfforts.isNotEmpty()
                    && submittedFilterEfforts.toIntArray()
                        .contentEquals(appliedFilterEfforts.toIntArray()))
        }

    val isFilterMoreOptionsApplied: Boolean
        get() = appliedFilterMoreOptions.isNotEmpty()

    val isFilterMoreOptionsSubmitted: Boolean
        get() {
            return (submittedFilterMoreOptions.isNotEmpty()
                    && submittedFilterMoreOptions.toIntArray()
                        .contentEquals(appliedFilterMoreOptions.toIntArray()))
        }

    val hasAppliedFilters: Boolean
        get() {
            // True if any single category has an applied selection; syncFilterChanges only takes
            // the server's video count while this holds.
            return isFilterLevelsApplied || isFilterStylesApplied || isFilterTeachersApplied || isFilterMoreOptionsApplied ||
                    isFilterVideoDurationApplied || isFilterEffortsApplied || isFilterVideoDurationApplied
        }

    val hasSubmittedFilters: Boolean
        get() {
            return isFilterLevelsSubmitted || isFilterStylesSubmitted || isFilterTeachersSubmitted ||
                    isFilterMoreOptionsSubmitted || isFilterEffortsSubmitted || isFilterVideoDurationSubmitted
        }

    //
    // Information for submission
    //

    private fun <T> Collection<T>.sameContentWith(other: Collection<T>?): Boolean {
        // Order is ignored: [3, 1] and [1, 3] match because the sizes are equal and every element
        // of the other list is contained here.
        return other != null && this.size == other.size && this.containsAll(other)
    }

    // Allowed only after a newer appliance whose filters differ from the submitted ones
    fun isSubmissionAllowed(): Boolean {
        // Right after submitFilters both timestamps are equal, so this is false. A later
        // successful applyFilters makes the appliance time newer, but the result is true only if
        // some applied list no longer matches its submitted list.
        return ((lastFilterSubmissionTimestamp < lastFilterApplianceTimestamp) && (!(appliedFilterEfforts.sameContentWith(submittedFilterEfforts)
                && appliedFilterLevels.sameContentWith(submittedFilterLevels)
                && appliedFilterMoreOptions.sameContentWith(submittedFilterMoreOptions)
                && appliedFilterStyles.sameContentWith(submittedFilterStyles)
                && appliedFilterTeachers.sameContentWith(submittedFilterTeachers)
                && appliedFilterDuration.sameContentWith(submittedFilterDuration))))
    }

    /**
     * Clears both lists, so the category is neither applied nor submitted, then refreshes option
     * states unless a bulk reset is in progress.
     */
    fun resetVideoDuration() {
        appliedFilterDuration.clear()
        submittedFilterDuration.clear()
        if (!isResettingAllInProgress) {
            applyFilters()
        }
    }

    fun resetFilterLevels() {
        appliedFilterLevels.clear()
        submittedFilterLevels.clear()
        if (!isResettingAllInProgress) {
            applyFilters()
        }
    }

    fun resetFilterStyles() {
        appliedFilterStyles.clear()
        submittedFilterStyles.clear()
        if (!isResettingAllInProgress) {
            applyFilters()
        }
    }

    fun resetFilterTeachers() {
        appliedFilterTeachers.clear()
        submittedFilterTeachers.clear()
        if (!isResettingAllInProgress) {
            applyFilters()
        }
    }

    fun resetFilterEfforts() {
        appliedFilterEfforts.clear()
        submittedFilterEfforts.clear()
        if (!isResettingAllInProgress) {
            applyFilters()
        }
    }

    fun resetFilterMoreOptions() {
        appliedFilterMoreOptions.clear()
        submittedFilterMoreOptions.clear()
        if (!isResettingAllInProgress) {
            applyFilters()
        }
    }

    /**
     * Clears all six categories with the flag set, so only the optional applyFilters at the end
     * reaches the server instead of six requests. silentMode = true resets everything without any
     * request or event.
     */
    fun resetAllFilters(silentMode: Boolean = false) {
        isResettingAllInProgress = true
        resetVideoDuration()
        resetFilterLevels()
        resetFilterStyles()
        resetFilterTeachers()
        resetFilterEfforts()
        resetFilterMoreOptions()
        latestVideoMatches.clear()
        videoMatchesCount = 0
        // Going back to -1 on both makes isSubmissionAllowed false until the next successful
        // appliance.
        lastFilterSubmissionTimestamp = -1
        lastFilterApplianceTimestamp = -1
        isResettingAllInProgress = false
        if (!silentMode) {
            applyFilters()
        }
    }

    /**
     * Duration adds at most one however many ids it holds: levels [1, 2], styles [4] and duration
     * [10, 20] give 2 + 1 + 1 = 4.
     */
    fun getSubmittedFiltersCount(): Int {

        return (submittedFilterLevels.size + submittedFilterStyles.size + submittedFilterTeachers.size + submittedFilterEfforts.size +
                submittedFilterMoreOptions.size + if (isFilterVideoDurationSubmitted) 1 else 0)
    }

    fun getSubmittedFilters(): Map<String, String> {

        // Always adds offset 0, limit 30 and the submitted sort choices, and never the keywords.
        return getSubmissionParameters(considerSearchKeywords = false, considerFilters = true)
    }

    /**
     * A category whose applied selection differs from its submitted one counts as not submitted
     * here. Its applied selection goes back to the earlier submission; duration, which has no
     * earlier submission then, is reset. The flag keeps the reset from sending its own request,
     * so nothing is requested.
     */
    fun resetNotSubmittedButAppliedFiltersLocally() {
        isResettingAllInProgress = true
        // Goes through resetVideoDuration, which also clears the already empty submitted duration
        // list; the flag keeps it from calling applyFilters.
        if (isFilterVideoDurationApplied && !isFilterVideoDurationSubmitted) {
            resetVideoDuration()
        }
        if (isFilterLevelsApplied && !isFilterLevelsSubmitted) {
            appliedFilterLevels.clear()
            appliedFilterLevels.addAll(submittedFilterLevels)
        }
        if (isFilterStylesApplied && !isFilterStylesSubmitted) {
            appliedFilterStyles.clear()
            appliedFilterStyles.addAll(submittedFilterStyles)
        }
        if (isFilterTeachersApplied && !isFilterTeachersSubmitted) {
            appliedFilterTeachers.clear()
            appliedFilterTeachers.addAll(submittedFilterTeachers)
        }
        if (isFilterEffortsApplied && !isFilterEffortsSubmitted) {
            appliedFilterEfforts.clear()
            appliedFilterEfforts.addAll(submittedFilterEfforts)
        }
        if (isFilterMoreOptionsApplied && !isFilterMoreOptionsSubmitted) {
            appliedFilterMoreOptions.clear()
            appliedFilterMoreOptions.addAll(submittedFilterMoreOptions)
        }
        // The flag is cleared again here so later single-category resets go back to sending their
        // own request.
        isResettingAllInProgress = false
    }

    //
    // Other utility functions
    //

    fun resetSearch() {
        // Leaves videoMatchesCount unchanged.
        searchKeywords = ""
        latestVideoMatches.clear()
    }

    //
    // Service get url parameters & model update functions
    //

    private fun getFilterApplianceParameters(considerSearchKeywords: Boolean): Map<String, String> {
        // Builds query parameters from the applied lists; each category is sent as comma-joined
        // ids, for example applied levels [2, 5] become level_options = "2,5". Empty categories
        // are left out, and paging and sort are never added here.
        val params = mutableMapOf<String, String>()
        if (this.isFilterLevelsApplied) {
            params["level_options"] =
                this.appliedFilterLevels.joinToString(separator = ",")
        }
        if (this.isFilterStylesApplied) {
            params["style_options"] =
                this.appliedFilterStyles.joinToString(separator = ",")
        }
        if (this.isFilterTeachersApplied) {
            params["teacher_options"] =
                this.appliedFilterTeachers.joinToString(separator = ",")
        }
        if (this.isFilterEffortsApplied) {
            params["effort_options"] =
                this.appliedFilterEfforts.joinToString(separator = ",")
        }
        if (this.isFilterMoreOptionsApplied) {
            params["more_filter_options"] =
                this.appliedFilterMoreOptions.joinToString(separator = ",")
        }
        if (this.isFilterVideoDurationApplied) {
            params["duration_options"] =
                this.appliedFilterDuration.joinToString(separator = ",")
        }
        if (this.searchKeywords.isNotBlank() && considerSearchKeywords) {
            params["title"] = this.searchKeywords
        }
        return params
    }


    private fun getSubmissionParameters(
        considerSearchKeywords: Boolean,
        considerFilters: Boolean,
        offset: Int = 0,
        limit: Int = 30,
    ): Map<String, String> {
        // Same keys as the appliance parameters but read from the submitted lists, with
        // considerFilters able to drop all of them, for example for a keyword-only search. Paging
        // values are always added.
        val params = mutableMapOf<String, String>()
        if (this.submittedFilterLevels.isNotEmpty() && considerFilters) {
            params["level_options"] =
                this.submittedFilterLevels.joinToString(separator = ",")
        }
        if (this.submittedFilterStyles.isNotEmpty() && considerFilters) {
            params["style_options"] =
                this.submittedFilterStyles.joinToString(separator = ",")
        }
        if (this.submittedFilterTeachers.isNotEmpty() && considerFilters) {
            params["teacher_options"] =
                this.submittedFilterTeachers.joinToString(separator = ",")
        }
        if (this.submittedFilterEfforts.isNotEmpty() && considerFilters) {
            params["effort_options"] =
                this.submittedFilterEfforts.joinToString(separator = ",")
        }
        if (this.submittedFilterMoreOptions.isNotEmpty() && considerFilters) {
            params["more_filter_options"] =
                this.submittedFilterMoreOptions.joinToString(separator = ",")
        }
        if (this.isFilterVideoDurationSubmitted && considerFilters) {
            params["duration_options"] =
                this.submittedFilterDuration.joinToString(separator = ",")
        }
        if (this.searchKeywords.isNotBlank() && considerSearchKeywords) {
            params["title"] = this.searchKeywords
        }
        if (searchSortBySubmitted.isNotEmpty()) {
            // Joins only each choice's key, so two submitted choices with keys a and b give
            // sort_by = "a,b".
            params["sort_by"] = searchSortBySubmitted.joinToString(separator = ",") {
                it.key
            }
        }
        params["offset"] = offset.toString()
        params["limit"] = limit.toString()
        return params
    }

    //
    // Services
    //

    internal fun clearFilterOptions() {
        // Replaces the offered lists but leaves the applied and submitted selections and the
        // initialised flags as they are.
        filterDurations = listOf()
        filterLevels = listOf()
        filterStyles = listOf()
        filterMoreOptions = listOf()
        filterEfforts = listOf()
        searchSortBy = listOf()
        filterTeachers = listOf()
    }

    internal fun initFilterOptions(
        context: Context,
        apiRequestService: IApiRequestService,
        firestoreTeacherService: IFirestoreTeacherService,
        firestoreStyleService: IFirestoreStylesService,
        firestoreVideoService: IFirestoreVideoService
    ): Task<Void> {

        // These assignments happen before the request starts, so the services are stored even if
        // the request later fails.
        mApiRequestService = apiRequestService
        mFirestoreVideoService = firestoreVideoService

        // Chains GET filter options, JSON parsing, the base category update, then teachers and
        // styles fetched in parallel, then filtering them against the server's lists.
        return apiRequestService.request(Constants.APIPath.FilterOptions.path(), ApiRequestService.Method.GET).continueWithTask { task ->
            if (!task.isFaulted) {
                Log.d("FSVM_ initFilterOptions", task.result.toString())

                val filterOptions = Gson().fromJson(
                    task.result.toString(),
                    FilterOptionCategoriesResponse::class.java
                )
                // Durations, levels, efforts, more-options, count and sort choices are ready
                // before the teacher and style fetch has finished.
                updateFilterOptions(context, filterOptions)

                // Fetch teachers and styles concurrently using Task.whenAll
                val teachersTask = firestoreTeacherService.teachers
                val stylesTask = firestoreStyleService.styles

                // Continues only once both Firestore tasks have finished, so both results can be
                // read together.
                return@continueWithTask Task.whenAll(listOf(teachersTask, stylesTask)).continueWithTask {
                    val teachers = teachersTask.result
                    val styles = stylesTask.result

                    updateTeachersFilter(teachers, filterOptions)
                    updateStylesFilter(styles, filterOptions)

                    Task.forResult(null)
                }
            } else {
                // Marks the chain as failed so the final step below logs it; the failed step never
                // touches any state.
                return@continueWithTask Task.forError(Exception("Initial API request failed"))
            }
        }.continueWith { task ->
            if (task.isFaulted) {
                // Errors end here: this step returns null without throwing, so the returned Task
                // does not report a fault. Callers can check filterOptionsAreInitialised instead.
                Log.e("FSVM_ initFilterOptions", "Error initializing filter options", task.error)
            }
            null
        }
    }

    private fun updateFilterOptions(
        activity: Context,
        filterOptions: FilterOptionCategoriesResponse
    ) {
        // A category missing from the response keeps whatever list it held before.
        filterOptions.duration_options?.let { this.filterDurations = it }
        filterOptions.level_options?.let { this.filterLevels = it }
        filterOptions.more_filter_options?.let { this.filterMoreOptions = it }
        filterOptions.effort_options?.let { this.filterEfforts = it }
        filterOptions.video_count?.let {
            this.videoMatchesCount = it.toInt()
        }
        // Sort labels follow the presentation locale from the internationalisation manager, the
        // same locale getPresentationLanguage returns.
        this.searchSortBy = VideoSortVO.SortBy.getValuesForLocaleAndListType(
            this.internationalisationManager.getTargetPresentationLocale(activity, null),
            VideoSortVO.ListType.FiltersAndSearch
        ).map {
            SearchSortBy(
                it.key,
                activity.getString(it.labelResId),
            )
        }
    }

    //
    // Teacher Service
    //

    private fun updateTeachersFilter(
        firestoreTeachers: List<FilterCategoryTeacher>,
        filterOptions: FilterOptionCategoriesResponse
    ) {
        // Keeps only teachers whose id appears in teacher_options.all. If the server sends no
        // teacher options, the list becomes empty and filterOptionsAreInitialised stays false.
        val availableTeachersThisContext = firestoreTeachers.filter {
            filterOptions.teacher_options?.all?.contains(it.id) == true
        }.toMutableList()

        availableTeachersThisContext.forEach {
            // Positions come from the server lists and are written into the Firestore objects
            // themselves. With all = [7, 3, 9] and popular = [9], teacher 9 gets ordinaryIndex 2,
            // isPopular true and popularIndex 0, while teacher 5 is dropped.
            it.ordinaryIndex = filterOptions.teacher_options?.all?.indexOf(it.id) ?: -1
            filterOptions.teacher_options?.popular?.indexOf(it.id)?.let { popIdx ->
                if(popIdx != -1) {
                    it.isPopular = true
                    it.popularIndex = popIdx
                }
            }
        }

        this.filterTeachers = availableTeachersThisContext
        filterOptionTeachersIsInitialised = true
    }

    //
    // Styles FS Service
    //

    private fun updateStylesFilter(
        firestoreStyles: List<FilterCategoryStyle>,
        filterOptions: FilterOptionCategoriesResponse
    ) {
        // Same filtering and indexing as for teachers, driven by style_options.
        val availableStylesThisContext = firestoreStyles.filter {
            filterOptions.style_options?.all?.contains(it.id) == true
        }.toMutableList()

        availableStylesThisContext.forEach {
            it.ordinaryIndex = filterOptions.style_options?.all?.indexOf(it.id) ?: -1
            filterOptions.style_options?.popular?.indexOf(it.id)?.let { popIdx ->
                if(popIdx != -1) {
                    it.isPopular = true
                    it.popularIndex = popIdx
                }
            }
        }

        // Stores the filtered styles and marks them ready.
        this.filterStyles = availableStylesThisContext
        filterOptionStylesIsInitialised = true
    }

    //
    // Public algorithms
    //

    internal fun syncFilterChanges(considerSearchKeywords: Boolean): Task<Any> {
        // The passed method number and the empty JSON body are given to the request service
        // unchanged.
        return mApiRequestService.request(
            path = Constants.APIPath.ApplyFilterOptions.path(),
            method = 0,
            JSONObject(),
            parameters = getFilterApplianceParameters(considerSearchKeywords)
        ).continueWith { task ->
            if (task.isFaulted) throw task.error
            // Only disabled flags change: each returned option is matched to an offered option by
            // id. Offered options missing from the response keep their old flag, and duration
            // options are never touched.
            if (!task.isFaulted) {

                // Logs the raw response.
                Log.d("FSVM_ syncFilterChanges", task.result.toString())

                // Parsed as a different response type from the one initFilterOptions uses.
                val filterOptions = Gson().fromJson(
                    task.result.toString(),
                    ApplyFilterOptionCategoriesResponse::class.java
                )

                // Update disabled states for each filter category

                filterOptions.level_options?.let { newOptions ->
                    newOptions.forEach { newOption ->
                        filterLevels.find { it.id == newOption.id }?.disabled = newOption.disabled
                    }
                }

                // Disabled flags for styles, matched by id.
                filterOptions.style_options?.let { newOptions ->
                    newOptions.forEach { newOption ->
                        filterStyles.find { it.id == newOption.id }?.disabled = newOption.disabled
                    }
                }

                // Disabled flags for teachers, matched by id.
                filterOptions.teacher_options?.let { newOptions ->
                    newOptions.forEach { newOption ->
                        filterTeachers.find { it.id == newOption.id }?.disabled = newOption.disabled
                    }
                }

                // Disabled flags for the more-options category, matched by id.
                filterOptions.more_filter_options?.let { newOptions ->
                    newOptions.forEach { newOption ->
                        filterMoreOptions.find { it.id == newOption.id }?.disabled = newOption.disabled
                    }
                }

                // Disabled flags for efforts, matched by id.
                filterOptions.effort_options?.let { newOptions ->
                    newOptions.forEach { newOption ->
                        filterEfforts.find { it.id == newOption.id }?.disabled = newOption.disabled
                    }
                }


                // The video count is only taken over while filters are applied.
                filterOptions.video_count?.let {
                    // With nothing applied, the count from initFilterOptions or the last search
                    // stays in place.
                    if (hasAppliedFilters) {
                        this.videoMatchesCount = it.toInt()
                    }
                }

            }
        }
    }

    /**
     * Returns a Task completed by hand through a TaskCompletionSource, because it finishes only
     * after a second, nested Firestore call. Errors from either step become its error.
     */
    internal fun syncSearchChanges(
        context: Context,
        considerSearchKeywords: Boolean,
        considerFilters: Boolean,
        offset: Int = 0,
        limit: Int = 30
    ): Task<List<FirestoreVideoVO>> {

        // Starts a performance trace that is stopped when results are delivered, whether there are
        // videos or none.
        trace = FirebasePerformance.startTrace("Filter Results Loading Time")


        // Create a TaskCompletionSource to return the result asynchronously.
        val taskCompletionSource = TaskCompletionSource<List<FirestoreVideoVO>>()

        // A keyword search uses the video search route; a filters-only search uses the filter
        // search route.
        var serviceRoute = Constants.APIPath.VideoSearch.path()
        if (!considerSearchKeywords) {
            serviceRoute = Constants.APIPath.FilterSearch.path()
        }

        // Uses submitted, not applied, selections.
        val params = getSubmissionParameters(
            considerSearchKeywords, considerFilters, offset, limit
        )

        mApiRequestService.request(
            path = serviceRoute,
            method = 0,
            JSONObject(),
            parameters = params
        ).continueWith { apiRequestTask ->
            try {
                // Parse API response
                Log.d("FSVM_ syncSearchChanges", apiRequestTask.result.toString())
                // Reading the result of a failed request lands in the catch below and fails the
                // returned Task.
                val searchResponse = Gson().fromJson(
                    apiRequestTask.result.toString(),
                    VideoSearchResponse::class.java
                )
                // A first page (offset 0) starts a new result set; later pages, for example offset
                // 30 with limit 30, add to it.
                if (offset == 0) {
                    latestVideoMatches.clear()
                    videoMatchesCount = 0
                }
                // If the response has no count, the value stays 0 for a first page and keeps its
                // previous value for later pages.
                searchResponse.video_count?.let {
                    this.videoMatchesCount = it.toInt()
                }

                // Nothing to fetch without video ids.
                val matchingVideoIds = searchResponse.videos
                // A missing id list completes with an empty list.
                if (matchingVideoIds == null) {
                    taskCompletionSource.setResult(mutableListOf())
                    trace.stop()
                    return@continueWith
                }

                // Fetch video details from Firestore.
                mFirestoreVideoService.getVideosWithIds(context, matchingVideoIds)
                    .continueWith { firestoreTask ->
                        try {
                        // Holds only this page's videos; the Task returns this list, not the
                        // accumulated one.
                        val latestSearchResultsList = mutableListOf<FirestoreVideoVO>()
                        latestSearchResultsList.addAll(firestoreTask.result.values)

                        // Merge new videos with existing ones.
                        val videoResults = firestoreTask.result.values
                        // Drops videos already in the list, so a page that overlaps the previous
                        // one only adds ids not seen before.
                        val existingVideoIds = latestVideoMatches.map { it.id }
                        val newVideos = videoResults.filter { !existingVideoIds.contains(it.id) }
                        if (newVideos.isNotEmpty()) {
                            // Adds the new videos to the accumulated list.
                            latestVideoMatches.addAll(newVideos)
                        }

                        // Complete the TaskCompletionSource with the video results.
                        taskCompletionSource.setResult(latestSearchResultsList)
                        // Stops the trace once the page result is delivered.
                        trace.stop()
                        } catch (e: Exception) {
                            // Covers failures from the Firestore task, including reading its
                            // result.
                            taskCompletionSource.setError(e)
                        }
                    }
            } catch (e: Exception) {
                // Covers failures while parsing the search response.
                taskCompletionSource.setError(e)
            }
        }

        // Return the Task from the TaskCompletionSource.
        return taskCompletionSource.task
    }

    /**
     * Stores the keywords before searching, so later requests that include keywords reuse them
     * until resetSearch clears them.
     */
    fun performTextualSearch(
        context: Context,
        keywords: String,
        considerFilters: Boolean,
        offset: Int = 0,
        limit: Int = 30
    ): Task<List<FirestoreVideoVO>> {
        // Stores the keywords that the request parameters read.
        this.searchKeywords = keywords
        // The search uses the last submitted filters, not the ones currently applied.
        return submitSearch(
            context, considerSearchKeywords = true,
            considerFilters = considerFilters,
            offset, limit
        )
    }

    /**
     * Posts a started event, then asks the server which options remain selectable for the applied
     * selection.
     */
    fun applyFilters(considerSearchKeywords: Boolean = false): Task<Any> {
        // Clears the accumulated results at once, before the request finishes.
        this.latestVideoMatches.clear()
        EventBus.getDefault().post(OnFilterOrSearchRequestStartedEvent())
        return syncFilterChanges(considerSearchKeywords).continueWith { task ->
            if (!task.isFaulted) {
                // Only a successful call moves the appliance time forward. After a failure no
                // updated event is posted, and isSubmissionAllowed keeps its previous answer.
                this.lastFilterApplianceTimestamp = System.currentTimeMillis()
                // Carries the count but no videos, because this call loads none.
                EventBus.getDefault().post(
                    OnFilterOrSearchUpdatedEvent(
                        resultCount = this.videoMatchesCount,
                        isSearchMode = considerSearchKeywords,
                        videos = null
                    )
                )
            }
        }
    }

    /**
     * Copies every applied list into its submitted list, then searches with those filters; the
     * returned Task carries the first page of videos.
     */
    fun submitFilters(
        context: Context,
        considerSearchKeywords: Boolean,
        offset: Int = 0,
        limit: Int = 30
    ): Task<List<FirestoreVideoVO>> {

        // submitSearch posts a started event as well, so one submission produces two started
        // events.
        EventBus.getDefault().post(OnFilterOrSearchRequestStartedEvent())

        // Equal timestamps make isSubmissionAllowed false. submitSearch later moves the appliance
        // time past the submission time, but it stays false because applied and submitted now
        // match.
        this.lastFilterSubmissionTimestamp = System.currentTimeMillis()
        this.lastFilterApplianceTimestamp = this.lastFilterSubmissionTimestamp

        // Copies happen before the request, so submitted lists hold the new choices even if the
        // search then fails.
        submittedFilterLevels.clear()
        submittedFilterLevels.addAll(appliedFilterLevels)
        submittedFilterStyles.clear()
        submittedFilterStyles.addAll(appliedFilterStyles)
        submittedFilterTeachers.clear()
        submittedFilterTeachers.addAll(appliedFilterTeachers)
        submittedFilterEfforts.clear()
        submittedFilterEfforts.addAll(appliedFilterEfforts)
        submittedFilterMoreOptions.clear()
        submittedFilterMoreOptions.addAll(appliedFilterMoreOptions)
        submittedFilterDuration.clear()
        // Copies the applied duration selection.
        submittedFilterDuration.addAll(appliedFilterDuration)

        return submitSearch(
            context,
            considerSearchKeywords = considerSearchKeywords,
            considerFilters = true,
            offset, limit
        ).continueWith {
            // A failed search is passed on to the caller, and no submitted event is posted.
            if (it.isFaulted) throw it.error
            if (!it.isFaulted) {
                // Posted after the updated event from submitSearch.
                EventBus.getDefault().post(
                    OnFilterUpdateSubmittedEvent()
                )
            }
            // Passes this page's videos on to the caller.
            it.result
        }
    }

    /**
     * Wraps syncSearchChanges with a started event and, on success, an updated event that carries
     * this page's videos and the current match count.
     */
    private fun submitSearch(
        activity: Context,
        considerSearchKeywords: Boolean,
        considerFilters: Boolean,
        offset: Int = 0,
        limit: Int = 30
    )
            : Task<List<FirestoreVideoVO>> {
        // Posts the started event before the request begins.
        EventBus.getDefault().post(OnFilterOrSearchRequestStartedEvent())
        return syncSearchChanges(
            activity,
            considerSearchKeywords,
            considerFilters,
            offset, limit
        ).continueWith { task ->
            if (task.isFaulted) throw task.error
            if (!task.isFaulted) {
                // Also runs for keyword-only searches, so any search moves the appliance time
                // forward.
                this.lastFilterApplianceTimestamp = System.currentTimeMillis()
                // resultCount is the total from the response, while videos holds only this page.
                EventBus.getDefault().post(
                    OnFilterOrSearchUpdatedEvent(
                        resultCount = this.videoMatchesCount,
                        isSearchMode = considerSearchKeywords,
                        videos = task.result
                    )
                )
            }
            // Passes this page's videos on to the caller.
            task.result
        }
    }

    /**
     * Returns the locale the manager chooses for this context, with no explicit override.
     */
    fun getPresentationLanguage(activity: Context): Locale {
        // Passes null, so no locale is forced on the manager's choice.
        return this.internationalisationManager.getTargetPresentationLocale(activity, null)
    }

}
