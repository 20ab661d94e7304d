package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.myAlvenor.domain.MyAlveNorUseCase
import de.alvenor.videoapp.myAlvenor.viewModel.MyAlveNorViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The ParametersHolder argument is ignored, so MyAlveNorUseCase must be resolvable from scope.
 */
val MyAlveNorViewModelDefinition:
      Function2<Scope, ParametersHolder, MyAlveNorViewModel> = {scope, _ ->
    MyAlveNorViewModel(scope.get<MyAlveNorUseCase>()) }
