/*
 * Koin definition lambda that assembles the downloads service from the scope's Context, downloads
 * model and session model, then initialises it before handing it out as IDownloadsService.
 */
package de.alvenor.videoapp.global.koin

import android.content.Context

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsService
import de.alvenor.videoapp.downloads.services.DownloadsService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DownloadsServiceFactory : Function2<Scope, ParametersHolder, IDownloadsService> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): IDownloadsService {
        // init runs inside also, so callers receive a service that is already initialised; the
        // three dependencies are resolved in argument order.
        return DownloadsService(scope.get<Context>(), scope.get<IDownloadsModel>(), scope.get<ISessionModel>()).also {
            it.init()
        }
    }
}
