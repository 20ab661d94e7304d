package de.alvenor.videoapp.global.services

import bolts.Task
import org.json.JSONObject

interface IApiRequestService {
    /**
     * Overloads taking a body resolve to JSONObject; this one yields a String.
     */
    fun request(path: String, method: Int): Task<String>
    fun request(path: String, method: Int, body : JSONObject?): Task<JSONObject>
    fun request(path: String, method: Int, body : JSONObject?, parameters : Map<String,String>): Task<JSONObject>

}
