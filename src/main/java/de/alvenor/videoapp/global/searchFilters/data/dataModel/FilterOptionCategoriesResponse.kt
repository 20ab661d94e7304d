package de.alvenor.videoapp.global.searchFilters.data.dataModel

import com.google.gson.annotations.Expose

import java.io.Serializable

/**
 * Holds multi Filters (couldn't be combined by others)
 */
data class FilterOptionCategoriesResponse(

    @Expose
    val video_count: Int?,

    @Expose
    val title: String?,

    @Expose
    val sort_by: List<SearchSortBy>?,

    @Expose
    val duration_options: List<FilterOptionDurationAndLevelAndEffortResponse>?,

    @Expose
    val style_options: FilterOptionStyleAndTeacherResponse?,

    @Expose
    val teacher_options: FilterOptionStyleAndTeacherResponse?,

    @Expose
    val level_options: List<FilterOptionDurationAndLevelAndEffortResponse>?,

    @Expose
    val more_filter_options: List<FilterOptionMoreResponse>?,

    @Expose
    val effort_options: List<FilterOptionDurationAndLevelAndEffortResponse>?


) : Serializable
