/*
 * Creates a WebImageProvider for Koin and returns it typed as IWebImageProvider, so whoever
 * receives it sees only the interface.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.util.IWebImageProvider
import de.alvenor.videoapp.global.util.WebImageProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object WebImageProviderFactory : Function2<Scope, ParametersHolder, IWebImageProvider> {
    /**
     * The scope and parameters are ignored, so this creation resolves no other definitions.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): IWebImageProvider = WebImageProvider()
}
