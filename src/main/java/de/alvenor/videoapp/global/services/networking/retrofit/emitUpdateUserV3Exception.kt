/*
 * Emits the state that handleException builds for an exception thrown during the updateUserV3
 * call, in place of session data.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

/**
 * Unlike the onboarding helpers, this one takes the exception before methodName, so callers must
 * order their arguments to match.
 */
private suspend fun FlowCollector<RetrofitDataState<RetrofitApiResponseModel.SessionData>>.emitUpdateUserV3Exception(
    e: RetrofitApiResponse.ApiFailureResponse.Exception<RetrofitApiResponseModel.SessionData>,
    methodName: String,
    repository: RetroRepositoryImpl
) {
    emit(handleException(methodName, e.exception, repository.stringUtils))
}
