/*
 * Serializable Gson model for a filter option with an optional description and optional child
 * options of this same type, so options can nest into a tree.
 */
package de.alvenor.videoapp.global.searchFilters.data.dataModel

import com.google.gson.annotations.Expose

import java.io.Serializable

data class FilterOptionMoreResponse(
    @Expose val description: String?,
    @Expose val children: List<FilterOptionMoreResponse>?
) : Serializable, BaseFilterOptionResponse()
