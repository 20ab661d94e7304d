/*
 * Builds an IConnectivityModel for Koin by taking the Context from the scope that asks for it and
 * passing it to a new ConnectivityModel.
 */
package de.alvenor.videoapp.global.koin

import android.content.Context
import de.telbenor.models.ConnectivityModel
import de.telbenor.models.IConnectivityModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object ConnectivityModelFactory : Function2<Scope, ParametersHolder, IConnectivityModel> {
    /**
     * A null qualifier and null parameters make the lookup return the unqualified Context
     * definition.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): IConnectivityModel = ConnectivityModel(_this.get(Context::class, null, null))
}
