/*
 * Serializable Gson model holding two nullable integer lists, one named all and one named popular.
 */
package de.alvenor.videoapp.global.searchFilters.data.dataModel

import com.google.gson.annotations.Expose

import java.io.Serializable

data class FilterOptionStyleAndTeacherResponse(
    @Expose val all: List<Int>?,
    @Expose val popular: List<Int>?
) :Serializable
