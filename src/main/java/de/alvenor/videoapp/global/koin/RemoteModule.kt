/*
 * Registers the networking layer in a Koin module as six singletons, each built by its definition
 * object from the resolving scope and lookup parameters.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.model.IServerDeliveredVideosModel
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiService
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitService
import de.alvenor.videoapp.myprofile.data.api.IYogaProfileService
import de.alvenor.videoapp.onboarding.model.api.IOnboardingQuestionsService
import org.koin.core.module.Module

internal object RemoteModule : Function1<Module, Unit> {
  override operator fun invoke(module: Module): Unit {
    // Each single is built once, lazily on first request, then shared, so build order follows the
    // get calls inside the definitions, not this listing.
    module.single<RetrofitService> {
      RetrofitServiceDefinition(this, it)
    }
    // The API object is the one the RetrofitService holds.
    module.single<RetrofitApiService> {
      RetrofitApiServiceDefinition(this, it)
    }
    // Registered under the interface type, so lookups must use IApiRequestService.
    module.single<IApiRequestService> {
      ApiRequestServiceDefinition(this, it)
    }
    // The services below take the request service.
    module.single<IServerDeliveredVideosModel> {
      ServerDeliveredVideosModelDefinition(this, it)
    }
    module.single<IOnboardingQuestionsService> {
      OnboardingQuestionsServiceDefinition(this, it)
    }
    module.single<IYogaProfileService> {
      YogaProfileServiceDefinition(this, it)
    }
  }
}
