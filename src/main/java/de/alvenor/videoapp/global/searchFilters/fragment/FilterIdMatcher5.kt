/*
 * Predicate over ints that holds only for the id the wrapped filter reports at call time.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import de.alvenor.videoapp.global.searchFilters.data.dataModel.BaseFilterOptionResponse

internal class FilterIdMatcher5(
    private val filter: BaseFilterOptionResponse
) : (Int) -> Boolean {
    override fun invoke(id: Int): Boolean {
        return id == filter.id
    }
}
