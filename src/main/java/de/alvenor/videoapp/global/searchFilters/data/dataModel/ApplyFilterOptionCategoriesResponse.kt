/*
 * Gson model for a filter-options response that carries a video count, a title, sort choices and
 * one list per filter kind. Every field is nullable, so a key missing from the JSON leaves that
 * field null.
 */
package de.alvenor.videoapp.global.searchFilters.data.dataModel

import com.google.gson.annotations.Expose

import java.io.Serializable

/**
 * Style and teacher options here are plain BaseFilterOptionResponse lists, not the wrapped form
 * that FilterOptionCategoriesResponse uses.
 */
data class ApplyFilterOptionCategoriesResponse(

    @Expose
    val video_count: Int?,

    @Expose
    val title: String?,

    @Expose
    val sort_by: List<SearchSortBy>?,

    @Expose
    val duration_options: List<FilterOptionDurationAndLevelAndEffortResponse>?,

    @Expose
    val style_options: List<BaseFilterOptionResponse>?,

    @Expose
    val teacher_options: List<BaseFilterOptionResponse>?,

    @Expose
    val level_options: List<FilterOptionDurationAndLevelAndEffortResponse>?,

    @Expose
    val more_filter_options: List<FilterOptionMoreResponse>?,

    @Expose
    val effort_options: List<FilterOptionDurationAndLevelAndEffortResponse>?


) : Serializable
