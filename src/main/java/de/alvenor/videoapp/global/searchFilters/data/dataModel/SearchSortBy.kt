package de.alvenor.videoapp.global.searchFilters.data.dataModel

import com.google.gson.annotations.Expose

import java.io.Serializable

/**
 * One sort order: key is sent as sort_by, label is shown.
 */
data class SearchSortBy(

    @Expose
    val key: String,

    @Expose
    val label: String

) : Serializable
