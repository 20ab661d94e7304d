/*
 * Turns Retrofit data states from a flow into the outcome of a Bolts task. The data of a Success
 * is serialized to a JSON string with Gson and parsed into a JSONObject, and an Error fails the
 * task with an Exception carrying its message.
 */
package de.alvenor.videoapp.global.services

import bolts.TaskCompletionSource
import com.google.gson.Gson
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitDataState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONException
import org.json.JSONObject

internal class JsonBodyResultCollector (private val taskCompletionSource: TaskCompletionSource<JSONObject>) : FlowCollector<RetrofitDataState<*>> {

    override suspend fun emit(value: RetrofitDataState<*>) {

        if  (value is RetrofitDataState.Success<*>) {
            val jsonString = Gson().toJson(value.data)
            // For array or null data, parsing throws JSONException and the task completes with that error.
            val jsonObject : JSONObject = try {
                JSONObject(jsonString)
            } catch (e: JSONException) {
                taskCompletionSource.setError(e)
                return
            }

            // Bolts allows a task to be completed only once, so a second Success or Error emission
            // makes this call throw.
            taskCompletionSource.setResult(jsonObject)
        } else if (value is RetrofitDataState.Error) {
            taskCompletionSource.setError(Exception(value.message))
        }
    }


}
