/*
 * Holds one set of filter choices, each category as a nullable list, so a category absent from the
 * data stays null rather than empty. Teachers arrive only as integers, while the other categories
 * carry ResponseFilterOption objects. The sort orders come as SearchSortBy entries. The whole set
 * can be serialized.
 */
package de.alvenor.videoapp.global.searchFilters.data.dataModel

import com.google.gson.annotations.Expose
import java.io.Serializable

data class NewYeFilterOptionSet(
    @Expose @JvmField val video_count: Int?,
    @Expose @JvmField val focuses: List<ResponseFilterOption>?,
    @Expose @JvmField val styles: List<ResponseFilterOption>?,
    @Expose @JvmField val asanas: List<ResponseFilterOption>?,
    @Expose @JvmField val general_styles: List<ResponseFilterOption>?,
    @Expose @JvmField val teachers: List<Int>?,
    @Expose @JvmField val levels: List<ResponseFilterOption>?,
    @Expose @JvmField val target_groups: List<ResponseFilterOption>?,
    @Expose @JvmField val more_options: List<ResponseFilterOption>?,
    @Expose @JvmField val efforts: List<ResponseFilterOption>?,
    @Expose @JvmField val sort_by: List<SearchSortBy>?
): Serializable
