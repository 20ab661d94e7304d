/*
 * Builds a MixpanelTracker from the Context and the TrackerData resolved in the calling scope;
 * parameters passed at lookup are unused.
 */
package de.alvenor.videoapp.global.koin

import android.content.Context
import de.alvenor.videoapp.global.tracking.tracker.MixpanelTracker
import de.alvenor.videoapp.global.tracking.tracker.TrackerData
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MixpanelTrackerDefinition : Function2<Scope, ParametersHolder, MixpanelTracker> {
  override operator fun invoke(scope: Scope, parameters: ParametersHolder): MixpanelTracker {
    // Either get throws when its type has no definition available.
    return MixpanelTracker(
      scope.get<Context>()
,
      scope.get<TrackerData>()

    )
  }
}
