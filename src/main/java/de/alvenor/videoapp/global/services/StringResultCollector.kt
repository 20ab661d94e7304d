/*
 * Completes a Bolts String task from Retrofit data states: Success data is re-serialized to JSON
 * text, and Error fails the task.
 */
package de.alvenor.videoapp.global.services

import bolts.TaskCompletionSource
import com.google.gson.Gson
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitDataState
import kotlinx.coroutines.flow.FlowCollector

internal class StringResultCollector (private val taskCompletionSource: TaskCompletionSource<String>) : FlowCollector<RetrofitDataState<*>> {

    override suspend fun emit(value: RetrofitDataState<*>) {

        if  (value is RetrofitDataState.Success<*>) {
            val gson = Gson()
            // Gson writes null data as the text null, so a Success without data still completes
            // the task with a string.
            val jsonString = gson.toJson(value.data)
            taskCompletionSource.setResult(jsonString)
        } else if (value is RetrofitDataState.Error) {
            taskCompletionSource.setError(Exception(value.message))
        }
    }


}
