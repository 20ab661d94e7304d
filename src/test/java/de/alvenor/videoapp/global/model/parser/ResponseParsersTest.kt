/*
 * Checks two JSON response parsers against inline objects: the bookmarks parser reads the ids
 * under "videos", and the ratings parser turns each key into a map entry.
 */
package de.alvenor.videoapp.global.model.parser

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResponseParsersTest {

    @Test
    fun bookmarksParserReadsTheVideoIds() {
        assertEquals(listOf(4, 8), BookmarksParser().parse(JSONObject("""{"videos":[4,8]}""")))
        // A missing "videos" key gives an empty list.
        assertEquals(emptyList<Int>(), BookmarksParser().parse(JSONObject("{}")))
    }

    @Test
    fun videoRatingsParserSkipsEntriesThatAreNoNumber() {
        // "31" holds a string, so it is left out. Numeric values keep their string keys in the
        // map.
        val ratings = VideoRatingsParser().parse(JSONObject("""{"12":4,"30":5,"31":"many"}"""))
        assertEquals(mapOf("12" to 4, "30" to 5), ratings)
    }
}
