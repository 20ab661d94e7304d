/*
 * Converts Date values to and from JSON strings for Gson in one fixed pattern. Each call makes its
 * own SimpleDateFormat, so no formatter is shared between threads.
 */
package de.telbenor.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.JsonSyntaxException
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes and reads dates in the server's form with a numeric zone offset, e.g.
 * "2030-01-01T00:00:00.000+0100".
 */
class GsonDateFormatAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {

    companion object {
        /**
         * Z writes the offset as +hhmm. The formatter uses the device's default time zone, so the
         * written offset follows it.
         */
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    }

    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(SimpleDateFormat(DATE_FORMAT, Locale.US).format(src))

    /**
     * A text in another form throws JsonSyntaxException.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        try {
            // Locale.US keeps the digits and the text in a fixed form whatever the device locale.
            return SimpleDateFormat(DATE_FORMAT, Locale.US).parse(json.asString)
        } catch (e: ParseException) {
            // Rethrown as Gson's exception type, with the rejected text as its message.
            throw JsonSyntaxException(json.asString, e)
        }
    }
}
