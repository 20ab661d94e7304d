package de.alvenor.videoapp.global.searchFilters.fragment

import de.alvenor.videoapp.global.searchFilters.data.dataModel.BaseFilterOptionResponse

/**
 * Every parameter after fragmentTag has a default, so callers pass only what changed.
 * FilterMoreFragment, for example, passes just the option and the deselect flag.
 */
interface FilterScreenCallback {
    /**
     * Callback to inform the main fragment that a filter has been updated
     * @param fragmentTag: identifier for the fragment that updated the filter
     * @param filterOption: the filter that was updated
     * @param deselect: true if the filter option should be deselected, false otherwise
     */
    fun onFilterValueChanged(
        fragmentTag: String,
        filterOption: BaseFilterOptionResponse? = null,
        deselect: Boolean = false,
        videoLength: Int? = null,
        resetFilterValue: Boolean = false
    )

    /**
     * Callback to inform the main fragment that a filter screen has been selected
     * @param targetFragmentTag: identifier for the fragment to show
     */
    fun onReplaceFilterScreenRequested(targetFragmentTag: String, isBackEvent: Boolean = false)

    /**
     * Callback to inform the main fragment that the filter values should be submitted
     */
    fun onSubmitFilterRequested()

    /**
     * Callback to inform the main fragment that the appbar should be expanded or collapsed
     * @param collapse: true if the appbar should be collapsed, false otherwise
     */
    fun onAppBarExpansionRequested(collapse: Boolean)

    /**
     * Callback to inform the main fragment that all filter values should be reset
     */
    fun onResetAllRequested()

    /**
     * Informs the main fragment that a filter screen is being stopped
     * @param tag: identifier for the fragment that is being stopped
     */
    fun onFilterScreenStop(tag: String)
}
