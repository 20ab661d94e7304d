package de.alvenor.videoapp.global.services

import bolts.Task
import org.json.JSONObject

interface IApiRequestService {
    /**
     * Overloads taking jsonParams resolve to JSONObject; this one yields a String.
     */
    fun request(path: String, method: Int): Task<String>
    fun request(path: String, method: Int, jsonParams : JSONObject): Task<JSONObject>
    fun request(path: String, method: Int, jsonParams : JSONObject, parameters : Map<String,String>): Task<JSONObject>

}
