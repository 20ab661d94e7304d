/*
 * Option type for the duration, level and effort lists, adding a nullable description to the base
 * fields.
 */
package de.alvenor.videoapp.global.searchFilters.data.dataModel

import com.google.gson.annotations.Expose

import java.io.Serializable

data class FilterOptionDurationAndLevelAndEffortResponse(

    @Expose
    val description: String?


) : BaseFilterOptionResponse(), Serializable
