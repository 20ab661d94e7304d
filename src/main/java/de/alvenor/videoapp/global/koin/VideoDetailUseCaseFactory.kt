/*
 * Assembles a VideoDetailUseCase for Koin from the session model and the downloads service, both
 * resolved from the requesting scope by their interface types.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsService
import de.alvenor.videoapp.video.domain.VideoDetailUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object VideoDetailUseCaseFactory : Function2<Scope, ParametersHolder, VideoDetailUseCase> {
    /**
     * The ISessionModel lookup runs before the IDownloadsService one, so if the session model has
     * no definition, the downloads service is never requested.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): VideoDetailUseCase = VideoDetailUseCase(_this.get(ISessionModel::class, null, null),_this.get(IDownloadsService::class, null, null))
}
