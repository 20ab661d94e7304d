/*
 * Supplies the hosting activity's ViewModelStore, so ViewModels built through it are shared with
 * that activity.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class FilterMainFragmentViewModelStore(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
