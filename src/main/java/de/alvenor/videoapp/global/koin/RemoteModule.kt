package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.model.IServerDeliveredVideosModel
import de.alvenor.videoapp.global.model.ServerDeliveredVideosModel
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiService
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitService
import de.alvenor.videoapp.myprofile.data.api.IYogaProfileService
import de.alvenor.videoapp.myprofile.data.api.YogaProfileService
import de.alvenor.videoapp.onboarding.model.api.IOnboardingQuestionsService
import de.alvenor.videoapp.onboarding.model.api.OnboardingQuestionsService
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder

/**
 * Registers the networking singletons; each is built once, on first request, with constructor
 * arguments resolved by type from the container.
 */
internal object RemoteModule : Function1<Module, Unit> {
  override operator fun invoke(module: Module): Unit {
    module.single<RetrofitService> {
        RetrofitService(
          get()
        )
      }
    module.single<RetrofitApiService> {
        // Only the second argument receives the caller's parameters, and for a single they matter
        // only on the request that creates it.
        val p0: ParametersHolder = it
        RetrofitApiService(
          get(),
          get { p0 }
        )
      }
    module.single<IApiRequestService> {
        val p0: ParametersHolder = it
        ApiRequestService(
          get(),
          get { p0 }
        )
      }
    // Same pattern as above: three arguments, with parameters forwarded to the second only.
    module.single<IServerDeliveredVideosModel> {
        val p0: ParametersHolder = it
        ServerDeliveredVideosModel(
          get(),
          get { p0 },
          get()
        )
      }
    module.single<IOnboardingQuestionsService> {
        val p0: ParametersHolder = it
        OnboardingQuestionsService(
          get(),
          get { p0 },
          get()
        )
      }
    module.single<IYogaProfileService> {
        val p0: ParametersHolder = it
        YogaProfileService(
          get(),
          get { p0 },
          get()
        )
      }
  }
}
