/*
 * Koin definition lambda that builds the asset file reader from the Context resolved in the
 * calling scope and returns it as IAssetFileReaderService.
 */
package de.alvenor.videoapp.global.koin

import android.content.Context

import de.alvenor.videoapp.global.services.files.AssetFileReaderService
import de.alvenor.videoapp.global.services.files.IAssetFileReaderService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AssetFileReaderServiceFactory : Function2<Scope, ParametersHolder, IAssetFileReaderService> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): IAssetFileReaderService {
        // scope.get throws if no Context definition is registered.
        return AssetFileReaderService(scope.get<Context>())
    }
}
