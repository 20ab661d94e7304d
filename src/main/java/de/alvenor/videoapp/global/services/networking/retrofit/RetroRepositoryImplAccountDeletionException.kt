/*
 * Emits onto a Unit result flow the state that handleException builds from a thrown exception, the
 * method name and the repository's string utilities.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

suspend inline fun FlowCollector<RetrofitDataState<Unit>>.emitAccountDeletionException(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Exception<Unit>,
    repository: RetroRepositoryImpl
) {
    emit(
        repository.run {
            handleException(methodName, e.exception, stringUtils = stringUtils)
        }
    )
}
