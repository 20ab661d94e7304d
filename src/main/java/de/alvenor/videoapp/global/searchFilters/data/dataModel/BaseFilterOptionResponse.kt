package de.alvenor.videoapp.global.searchFilters.data.dataModel

import com.google.gson.annotations.Expose

open class BaseFilterOptionResponse {
    /**
     * id stays -1 and disabled stays false when the JSON omits them.
     */
    @Expose
    var id = -1

    @Expose
    var label: String? = null

    @Expose
    var disabled = false
}
