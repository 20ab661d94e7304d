/*
 * Tests whether an id equals the wrapped teacher category's id, reading that id fresh on every
 * call.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterCategoryTeacher

internal class FilterIdMatcher3(
    private val filter: FilterCategoryTeacher
) : (Int) -> Boolean {
    override fun invoke(id: Int): Boolean {
        return id == filter.id
    }
}
