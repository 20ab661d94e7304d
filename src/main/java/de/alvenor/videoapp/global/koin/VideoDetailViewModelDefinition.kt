/*
 * Builds a VideoDetailViewModel on each lookup, ignoring any lookup parameters and resolving its
 * one dependency from the scope.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.video.viewModel.VideoDetailViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val videoDetailViewModelDefinition: Scope.(ParametersHolder) -> VideoDetailViewModel = {
    VideoDetailViewModel(get())
}
