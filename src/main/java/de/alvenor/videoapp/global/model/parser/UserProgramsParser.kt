/*
 * Turns the "programs" array of a JSON object into a list of UserProgramVO, kept in array order. A
 * null object, or a missing or JSON-null key, yields an empty list.
 */
package de.alvenor.videoapp.global.model.parser

import de.alvenor.videoapp.programs.vos.UserProgramVO

import java.text.ParseException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UserProgramsParser {

    @Throws(ParseException::class, JSONException::class)
    fun parse(data: JSONObject?): List<UserProgramVO> {
        val resultArray = ArrayList<UserProgramVO>()

        if (data != null && data.has("programs") && !data.isNull("programs")) {
            val programs = data.get("programs") as JSONArray

            for (index in 0 until programs.length()) {
                // The safe cast skips entries that are not JSON objects instead of failing.
                val program = programs.get(index) as? JSONObject

                program?.let {
                    resultArray.add(UserProgramVO(program))
                }
            }
        }

        return resultArray
    }

}
