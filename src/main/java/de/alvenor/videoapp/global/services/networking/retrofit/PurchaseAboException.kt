/*
 * Emits the state that handleException builds when the subscription purchase call threw, passing
 * along the repository's stringUtils.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

//EXCEPTION
/**
 * Abo submit nicht erfolgreich
 */
private suspend fun purchaseAboException(
    collector: FlowCollector<RetrofitDataState<Unit>>,
    methodName: String,
    repository: RetroRepositoryImpl,
    exception: RetrofitApiResponse.ApiFailureResponse.Exception<Unit>,
){
    // This is the same handling as the onboarding-recommendations exception path, but typed for a
    // Unit result.
    collector.emit(
        handleException(
            methodName = methodName,
            exception = exception.exception,
            stringUtils = repository.stringUtils,
        )
    )
}
