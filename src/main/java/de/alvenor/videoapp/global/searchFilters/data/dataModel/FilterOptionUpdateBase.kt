/*
 * A serializable pair of an option id and a mutable disabled flag, with both fields marked for
 * Gson exposure.
 */
package de.alvenor.videoapp.global.searchFilters.data.dataModel

import com.google.gson.annotations.Expose
import java.io.Serializable

data class FilterOptionUpdateBase(
    @Expose @JvmField val id: Int,
    @Expose @JvmField var disabled: Boolean = false,
): Serializable
