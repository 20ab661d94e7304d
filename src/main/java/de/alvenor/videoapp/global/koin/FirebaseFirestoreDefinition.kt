/*
 * Koin factory that returns the default instance from FirebaseFirestore.getInstance(); it reads
 * neither scope nor parameters.
 */
package de.alvenor.videoapp.global.koin

import com.google.firebase.firestore.FirebaseFirestore

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object FirebaseFirestoreDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): FirebaseFirestore = FirebaseFirestore.getInstance()

}
