/*
 * Koin definition lambda that creates a new DownloadsModel, which needs no dependencies, each time
 * invoke runs, and returns it typed as IDownloadsModel.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.downloads.interfaces.IDownloadsModel
import de.alvenor.videoapp.downloads.models.DownloadsModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DownloadsModelFactory : Function2<Scope, ParametersHolder, IDownloadsModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): IDownloadsModel {
        return DownloadsModel()
    }
}
