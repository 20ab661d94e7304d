/*
 * Holds one set of filter options as nullable fields: a video count, a title and a duration text,
 * plus a nullable list of FilterOptionUpdateBase entries for each filter category such as sort
 * order, styles, levels and efforts.
 */
package de.alvenor.videoapp.global.searchFilters.data.dataModel

import com.google.gson.annotations.Expose
import java.io.Serializable

data class NewYeUpdatedFilterOptionSet(
        @Expose val video_count: Int?,
        @Expose val title: String?,
        @Expose val duration: String?,

        @Expose val sort_by: List<FilterOptionUpdateBase>?,
        @Expose val focuses: List<FilterOptionUpdateBase>?,
        @Expose val styles: List<FilterOptionUpdateBase>?,
        @Expose val asanas: List<FilterOptionUpdateBase>?,
        @Expose val general_styles: List<FilterOptionUpdateBase>?,
        @Expose val teacher_ids: List<FilterOptionUpdateBase>?,
        @Expose val levels: List<FilterOptionUpdateBase>?,
        @Expose val target_groups: List<FilterOptionUpdateBase>?,
        @Expose val more_options: List<FilterOptionUpdateBase>?,
        @Expose val efforts: List<FilterOptionUpdateBase>?
):Serializable
