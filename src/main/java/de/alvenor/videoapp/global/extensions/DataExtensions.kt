package de.alvenor.videoapp.global.extensions

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encodes a string to base64.
 */
fun String.encodeToBase64String(): String = Base64.encodeToString(this.toByteArray(), Base64.NO_WRAP)

/**
 * Decodes a base64 string to a normal string.
 */
fun String.decodeFromBase64String(): String = Base64.decode(this, Base64.NO_WRAP).toString(Charsets.UTF_8)

/**
 * Returns an readable exception error message.
 */
fun Exception.getReadableMessage(): String? {
    var msg: String? = null

    try {
        // Falls back to "{}" so a missing message parses as an empty object.
        val obj = JSONObject(this.message ?: this.localizedMessage ?: "{}")

        // A "message" key wins over "error"; text that is not JSON reaches the catch and is
        // returned unchanged.
        msg = if (!obj.isNull("message")) {
            obj.getString("message")
        } else if (!obj.isNull("error")) {
            obj.getString("error")
        } else {
            this.message ?: this.localizedMessage
        }
    } catch (ex: Exception) {
        msg = this.message ?: this.localizedMessage
    }

    return msg
}

/**
 * Converts a JSONObject to a map.
 */
fun JSONObject.toMap(): Map<String, *> = keys().asSequence().associateWith {
    when (val value = get(it)) {
        is JSONArray -> {
            // Turns the array into an index-keyed object so nested elements get converted
            // recursively; only the values are kept.
            val map = (0 until value.length()).associate { Pair(it.toString(), value[it]) }
            JSONObject(map).toMap().values.toList()
        }
        is JSONObject -> value.toMap()
        // JSON null becomes Kotlin null in the map.
        JSONObject.NULL -> null
        else -> value
    }
}

/**
 * Removes non numeric characters from a string.
 */
fun String?.numericOnly(): String? = this?.replace(",", ".")?.replace(Regex("[^0-9.]"), "")

/**
 * Returns the value for the given key, or the default value if there is none.
 */
fun <K, V> Map<K, V>.getOrUseDefault(key: K, defaultValue: V): V = this[key] ?: defaultValue
