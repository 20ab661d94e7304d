package de.alvenor.videoapp.global.services.networking.retrofit

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/** Report a successful response */
suspend fun <T> RetrofitApiResponse<T>.onSuccessSuspend(
    onResult: suspend (RetrofitApiResponse.ApiSuccessResponse<T>) -> Unit
): RetrofitApiResponse<T> {
    // Returns the receiver unchanged so onSuccessSuspend, onErrorSuspend and onExceptionSuspend
    // can be chained; only the handler matching the subtype runs.
    if (this is RetrofitApiResponse.ApiSuccessResponse<T>) {
        onResult(this)
    }
    return this
}

/** Report an error response */
suspend fun <T> RetrofitApiResponse<T>.onErrorSuspend(
    onResult: suspend (RetrofitApiResponse.ApiFailureResponse.Error<T>) -> Unit
): RetrofitApiResponse<T> {
    if (this is RetrofitApiResponse.ApiFailureResponse.Error<T>) {
        onResult(this)
    }
    return this
}


/** Report an exception response */
suspend fun <T> RetrofitApiResponse<T>.onExceptionSuspend(
    onResult: suspend (RetrofitApiResponse.ApiFailureResponse.Exception<T>) -> Unit
): RetrofitApiResponse<T> {
    if (this is RetrofitApiResponse.ApiFailureResponse.Exception<T>) {
        onResult(this)
    }
    return this
}

/** The same three steps with the response as first argument; the step runs on the response as receiver */
@JvmName("onSuccessSuspendOf")
suspend fun <T> onSuccessSuspend(
    response: RetrofitApiResponse<T>,
    onResult: suspend RetrofitApiResponse.ApiSuccessResponse<T>.() -> Unit
): RetrofitApiResponse<T> = response.onSuccessSuspend(onResult)

@JvmName("onErrorSuspendOf")
suspend fun <T> onErrorSuspend(
    response: RetrofitApiResponse<T>,
    onResult: suspend RetrofitApiResponse.ApiFailureResponse.Error<T>.() -> Unit
): RetrofitApiResponse<T> = response.onErrorSuspend(onResult)

@JvmName("onExceptionSuspendOf")
suspend fun <T> onExceptionSuspend(
    response: RetrofitApiResponse<T>,
    onResult: suspend RetrofitApiResponse.ApiFailureResponse.Exception<T>.() -> Unit
): RetrofitApiResponse<T> = response.onExceptionSuspend(onResult)

/** Emits the data of a successful response; a response without data emits nothing */
suspend fun <T> RetrofitApiResponse.ApiSuccessResponse<T>.onSuccessSuspend(flowCollector: FlowCollector<RetrofitDataState<T>>) {
    data?.let { flowCollector.emit(RetrofitDataState.success(it)) }
}

/** Emits the error state of an error response */
suspend fun <T> RetrofitApiResponse.ApiFailureResponse.Error<T>.onErrorSuspend(flowCollector: FlowCollector<RetrofitDataState<T>>, methodName: String?) {
    flowCollector.emit(handleError(methodName, message))
}

/** Emits the error state of an exception response */
suspend fun <T> RetrofitApiResponse.ApiFailureResponse.Exception<T>.onExceptionSuspend(
    flowCollector: FlowCollector<RetrofitDataState<T>>,
    methodName: String?,
    stringUtils: RetrofitStringUtils
) {
    flowCollector.emit(handleException(methodName, exception, stringUtils))
}

// Please note that the raw http code is added to a json response
val <T> RetrofitApiResponse.ApiFailureResponse.Error<T>.message : String
    get() {
        var resultMessages: String = response.message() ?: ""
        val error = response.errorBody()?.string() ?: ""
        // A non-blank error body takes priority over the status message. Only when both are blank
        // is the response's string form, or else "{}", used.
        if(error.isNotBlank())
        {
            resultMessages = error
        }
        else if(resultMessages.isBlank())
        {
            resultMessages = if(this.toString().isNotBlank()) this.toString() else "{}"
        }
        // Puts the status as the first JSON field, e.g. {"error":"x"} with code 404 becomes
        // {"code": 404, "error":"x"}. Text not starting with "{" is returned as is.
        return if(response.code() >= 100 && resultMessages.startsWith("{"))
        {
            if(resultMessages.substring(1).trimStart().startsWith("}")) "{\"code\": ${response.code()}" + resultMessages.substring(1)
            else resultMessages.replaceFirst("{", "{\"code\": ${response.code()}, ")
        }
        else
        {
            resultMessages
        }
    }

/** The same message in the call forms message(e) and e.message() */
@JvmName("messageOf")
fun <T> message(e: RetrofitApiResponse.ApiFailureResponse.Error<T>) = e.message
fun <T> RetrofitApiResponse.ApiFailureResponse.Error<T>.message() = message

val <T> RetrofitApiResponse.ApiFailureResponse.Exception<T>.message : String
    get() {
        return this.toString()
    }

@PublishedApi
internal fun <T> handleError(methodName: String?, message: String) : RetrofitDataState.Error<T> {
    Log.e(methodName, message)
    return RetrofitDataState.error(message)
}

@PublishedApi
internal fun <T> handleException(methodName: String?, exception: Throwable, stringUtils: RetrofitStringUtils) : RetrofitDataState.Error<T>
{
    Log.e(methodName, exception.toString())
    // The caller gets only the exception message after formatting; the full toString with the
    // class name goes only to the log.
    return RetrofitDataState.error(stringUtils.printExceptionMessage(exception.message))
}

/** handleError and handleException called on the method name */
@JvmName("handleErrorOf")
fun <T> String?.handleError(message: String) = handleError<T>(this, message)
@JvmName("handleExceptionOf")
fun <T> String?.handleException(exception: Throwable, stringUtils: RetrofitStringUtils) = handleException<T>(this, exception, stringUtils)
