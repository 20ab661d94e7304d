/*
 * Builds a LeanplumTracker from the Context and the TrackerData resolved in the calling scope,
 * ignoring lookup parameters.
 */
package de.alvenor.videoapp.global.koin

import android.content.Context
import de.alvenor.videoapp.global.tracking.tracker.LeanplumTracker
import de.alvenor.videoapp.global.tracking.tracker.TrackerData
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LeanplumTrackerDefinition : Function2<Scope, ParametersHolder, LeanplumTracker> {
  override operator fun invoke(scope: Scope, parameters: ParametersHolder): LeanplumTracker {
    // Each get throws if that type has no definition in the scope.
    return LeanplumTracker(
      scope.get<Context>()
,
      scope.get<TrackerData>()

    )
  }
}
