/*
 * Hands out the hosting activity's default ViewModel factory on each call; requireActivity throws
 * if the fragment is not attached.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal class FilterMainFragmentViewModelFactory(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
