/*
 * Open base for filter options: a numeric id, an optional label and a disabled flag.
 */
package de.alvenor.videoapp.global.searchFilters.data.dataModel

import com.google.gson.annotations.Expose

import java.io.Serializable

open class BaseFilterOptionResponse : Serializable {
    @Expose
    var id = -1

    @Expose
    var label: String? = null

    @Expose
    var disabled = false
}
