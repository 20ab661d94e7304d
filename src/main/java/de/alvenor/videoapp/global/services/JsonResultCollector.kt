/*
 * Completes a Bolts task from Retrofit data states by converting Success data to a JSONObject
 * through a Gson JSON string, and failing on Error with its message.
 */
package de.alvenor.videoapp.global.services

import bolts.TaskCompletionSource
import com.google.gson.Gson
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitDataState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class JsonResultCollector (private val taskCompletionSource: TaskCompletionSource<JSONObject>) : FlowCollector<RetrofitDataState<*>> {

    override suspend fun emit(value: RetrofitDataState<*>) {

        if  (value is RetrofitDataState.Success<*>) {
            val jsonString = Gson().toJson(value.data)
            // A JSONException from this parse is not caught here, so it leaves emit instead of
            // failing the task.
            val jsonObject : JSONObject = JSONObject(jsonString)

            taskCompletionSource.setResult(jsonObject)
        } else if (value is RetrofitDataState.Error) {
            taskCompletionSource.setError(Exception(value.message))
        }
    }


}
