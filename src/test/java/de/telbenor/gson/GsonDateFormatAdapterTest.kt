/*
 * Checks GsonDateFormatAdapter, registered for java.util.Date: a timestamp with milliseconds and a
 * numeric offset is read to the right instant, written back in that same shape, and parsed again
 * by SimpleDateFormat to an equal Date, while a date-only string fails with JsonSyntaxException.
 */
package de.telbenor.gson

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GsonDateFormatAdapterTest {

    private class Holder(val passExpiresAt: Date?)

    private val gson = GsonBuilder().registerTypeAdapter(Date::class.java, GsonDateFormatAdapter()).create()

    @Test
    fun readsAndWritesServerDatesWithNumericOffsets() {
        val read = gson.fromJson("""{"passExpiresAt":"2030-01-01T00:00:00.000+0100"}""", Holder::class.java)
        // 00:00 at +01:00 is 23:00 UTC of the day before.
        assertEquals(1893452400000L, read.passExpiresAt!!.time)

        /**
         * Holder has one field, so the JSON is {"passExpiresAt":"…"} and the value is the text
         * between the first :" and the next quote.
         */
        val written = gson.toJson(read).substringAfter(":\"").substringBefore("\"")
        assertTrue(written, Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}[+-]\d{4}""").matches(written))
        // The session parser's server pattern reads what the adapter writes.
        assertEquals(read.passExpiresAt, SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US).parse(written))
    }

    @Test(expected = JsonSyntaxException::class)
    fun otherFormsAreRejected() {
        // A date with no time or offset must not parse.
        gson.fromJson("""{"passExpiresAt":"2030-01-01"}""", Holder::class.java)
    }
}
