/*
 * Builds a FirebaseTracker from the Context resolved in the calling scope and ignores any
 * parameters passed at lookup, so it needs no TrackerData.
 */
package de.alvenor.videoapp.global.koin

import android.content.Context
import de.alvenor.videoapp.global.tracking.tracker.FirebaseTracker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FirebaseTrackerDefinition : Function2<Scope, ParametersHolder, FirebaseTracker> {
  override operator fun invoke(scope: Scope, parameters: ParametersHolder): FirebaseTracker {
    return FirebaseTracker(
      scope.get<Context>()

    )
  }
}
