/*
 * Lets a ViewModelProvider build the home screen's HomeViewModel with a HomeUseCase taken from
 * Koin.
 */
package de.alvenor.videoapp.home.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import de.alvenor.videoapp.home.domain.HomeUseCase

import org.koin.java.KoinJavaComponent

class HomeViewModelFactory : ViewModelProvider.NewInstanceFactory() {

    /**
     * Lazy: resolved from the Koin container at first use, which is the first create call.
     */
    private val homeUseCase: HomeUseCase by KoinJavaComponent.inject(HomeUseCase::class.java)

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Ignores modelClass and always builds HomeViewModel.
        return HomeViewModel(homeUseCase) as T
    }
}
