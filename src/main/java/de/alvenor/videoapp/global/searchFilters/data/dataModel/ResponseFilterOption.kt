/*
 * Holds one filter option as a BaseFilterOption; only disabled is mutable, defaulting to false.
 */
package de.alvenor.videoapp.global.searchFilters.data.dataModel

data class ResponseFilterOption (
    val id: Int,
    val label: String?,
    val parent_id: Int?,
    val color: String?,
    val description: String?,
    var disabled: Boolean = false
): BaseFilterOption()
