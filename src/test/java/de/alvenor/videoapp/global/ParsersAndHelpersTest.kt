/*
 * Checks small parsing and helper functions under Robolectric, so Android's Uri and org.json run
 * in a plain JVM test. Each test builds its input inline and compares the result at once, so the
 * tests share no state and may run in any order.
 */
package de.alvenor.videoapp.global

import android.net.Uri
import de.alvenor.videoapp.global.helper.FormValidationHelper
import de.alvenor.videoapp.global.helper.StringUtil
import de.alvenor.videoapp.global.model.DeepLinkingModel.DeeplinkType
import de.alvenor.videoapp.global.model.parser.DeepLinkingParser
import de.alvenor.videoapp.global.model.parser.FavoritesParser
import de.telbenor.utils.daysBetween
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ParsersAndHelpersTest {

    @Test
    fun favoritesParserKeepsIdsReadBeforeABadEntry() {
        // The third entry "x" is not a number. The expected list shows that 3 and 7 are kept and
        // that everything from the bad entry on is dropped, including the valid 9.
        val parsed = FavoritesParser().parse(JSONObject("""{"favorite_videos":[3,7,"x",9]}"""))
        assertEquals(listOf(3, 7), parsed)
        // A missing "favorite_videos" key yields an empty list rather than null or an exception.
        assertEquals(emptyList<Int>(), FavoritesParser().parse(JSONObject("{}")))
    }

    @Test
    fun deeplinkParserReadsHostQueryAndPathForms() {
        // Query form: the item_type and item_id parameters give the type and the id.
        val byQuery = DeepLinkingParser().apply { parse(Uri.parse("alvenor://deeplink?item_type=program&item_id=12")) }
        assertEquals(DeeplinkType.Program, byQuery.type)
        assertEquals("12", byQuery.id)

        // Path form: the segment after video-kategorie is the category id (5), the next is the
        // index (2), then "videos" gives the index type and 44 its id.
        val byPath = DeepLinkingParser().apply { parse(Uri.parse("https://www.example.org/video-kategorie/5/2/videos/44")) }
        assertEquals(DeeplinkType.VideoCategory, byPath.type)
        assertEquals("5", byPath.id)
        assertEquals("2", byPath.index)
        assertEquals(DeeplinkType.Video, byPath.indexType)
        assertEquals("44", byPath.indexTypeId)

        // A path the parser does not know leaves no valid data and a null id.
        val unknown = DeepLinkingParser().apply { parse(Uri.parse("https://www.example.org/unknown")) }
        assertFalse(unknown.hasValidData())
        assertNull(unknown.id)
    }

    @Test
    fun readableSizesAndFormRules() {
        // 5,242,880 is 5 × 1024², and a whole value prints without decimals. 1,610,612,736 is 1.5
        // × 1024³ and prints with two decimals. Values under 1024 stay in Bytes.
        assertEquals("5 MB", StringUtil.bytesToReadableSize(5_242_880L))
        assertEquals("1.50 GB", StringUtil.bytesToReadableSize(1_610_612_736L))
        assertEquals("512 Bytes", StringUtil.bytesToReadableSize(512L))

        assertTrue(FormValidationHelper.isValidEmail("anna@example.org"))
        assertFalse(FormValidationHelper.isValidEmail("anna@"))
        // A six-letter password passes and a five-letter one fails, which places the length limit
        // between them.
        assertTrue(FormValidationHelper.isValidPasswordLength("secret"))
        assertFalse(FormValidationHelper.isValidPasswordLength("short"))
        // Letters with diacritics and a hyphen are accepted in names; digits are not.
        assertTrue(FormValidationHelper.isValidName("Zoë-Marie"))
        assertFalse(FormValidationHelper.isValidName("R2D2"))
    }

    @Test
    fun daysBetweenTruncatesTowardZero() {
        val start = Calendar.getInstance()
        // 47 hours is one hour short of two days. The result 1 shows truncation, and -1 for the
        // reversed order shows it goes toward zero; flooring would give -2.
        val end = (start.clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, 47) }
        assertEquals(1L, daysBetween(start, end))
        assertEquals(-1L, daysBetween(end, start))
    }
}
