/*
 * Builds a YogaProfileViewModel for Koin by resolving the yoga profile service interface from the
 * given scope.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.myprofile.data.api.IYogaProfileService
import de.alvenor.videoapp.myprofile.presentation.viewModel.YogaProfileViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The ParametersHolder is ignored, so IYogaProfileService must be resolvable from scope.
 */
val YogaProfileViewModelDefinition:
      Function2<Scope, ParametersHolder, YogaProfileViewModel> = {scope, _ ->
    YogaProfileViewModel(scope.get<IYogaProfileService>()) }
