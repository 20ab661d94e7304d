/*
 * Registers the settings repositories and the Retrofit repository as Koin singletons under the
 * types shown, each delegating construction to its definition object.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.services.networking.retrofit.RetroRepository
import de.alvenor.videoapp.settings.model.ISettingsRepository
import de.alvenor.videoapp.settings.model.ISettingsUserAccountRepository
import org.koin.core.module.Module

internal object RepositoryModule : Function1<Module, Unit> {
  override operator fun invoke(module: Module): Unit {
    module.single<ISettingsRepository> {
      SettingsRepositoryDefinition(this, it)
    }
    module.single<ISettingsUserAccountRepository> {
      SettingsUserAccountRepositoryDefinition(this, it)
    }
    // Lookups must use RetroRepository; RetroRepositoryImpl itself is not registered here.
    module.single<RetroRepository> {
      RetroRepositoryDefinition(this, it)
    }
  }
}
