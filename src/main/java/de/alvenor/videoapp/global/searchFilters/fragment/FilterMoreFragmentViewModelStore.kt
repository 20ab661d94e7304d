/*
 * Gives the hosting activity's ViewModelStore, so ViewModels obtained through it outlive this
 * fragment and are shared.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class FilterMoreFragmentViewModelStore(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
