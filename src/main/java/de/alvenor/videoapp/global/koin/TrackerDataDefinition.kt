/*
 * Creates TrackerData from the session model in the scope; the Leanplum and Mixpanel trackers both
 * resolve this object when they are built.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.tracking.tracker.TrackerData
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TrackerDataDefinition : Function2<Scope, ParametersHolder, TrackerData> {
  override operator fun invoke(scope: Scope, parameters: ParametersHolder): TrackerData {
    return TrackerData(
      scope.get<ISessionModel>()

    )
  }
}
