/*
 * Handles a failed subscription purchase by logging the error message under the method name as tag
 * and then emitting an error state.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/**
 * Abo-Submit nicht erfolgreich
 */
private suspend fun purchaseAboError(
    methodName: String,
    collector: FlowCollector<RetrofitDataState<Unit>>,
    error: RetrofitApiResponse.ApiFailureResponse.Error<Unit>,
){
    val errorMessage = error.message()
    Log.e(methodName, errorMessage)
    // The HTTP status code of the raw response goes along with the message, so a 400 reply yields
    // code 400.
    collector.emit(
        RetrofitDataState.error(
            message = errorMessage,
            code = error.response.code(),
        )
    )
}
