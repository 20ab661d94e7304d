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
          get(),
          get(),
          get()
        )
      }
    module.single<RetrofitApiService> {
        // The API object is the one the RetrofitService holds. The caller's parameters matter
        // only on the request that creates the single.
        val p0: ParametersHolder = it
        get<RetrofitService> { p0 }.retrofitService
      }
    module.single<IApiRequestService> {
        ApiRequestService()
      }
    // The services below take the request service, with the caller's parameters forwarded.
    module.single<IServerDeliveredVideosModel> {
        ServerDeliveredVideosModel()
      }
    module.single<IOnboardingQuestionsService> {
        val p0: ParametersHolder = it
        OnboardingQuestionsService(
          get { p0 }
        )
      }
    module.single<IYogaProfileService> {
        val p0: ParametersHolder = it
        YogaProfileService(
          get { p0 }
        )
      }
  }
}
