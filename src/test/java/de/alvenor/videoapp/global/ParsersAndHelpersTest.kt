package de.alvenor.videoapp.global

import android.net.Uri
import de.alvenor.videoapp.global.helper.FormValidationHelper
import de.alvenor.videoapp.global.helper.StringUtil
import de.alvenor.videoapp.global.model.DeeplinkingModel.DeeplinkType
import de.alvenor.videoapp.global.model.parser.DeeplinkParser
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
        val parsed = FavoritesParser().parse(JSONObject("""{"favorite_videos":[3,7,"x",9]}"""))
        assertEquals(listOf(3, 7), parsed)
        assertEquals(emptyList<Int>(), FavoritesParser().parse(JSONObject("{}")))
    }

    @Test
    fun deeplinkParserReadsHostQueryAndPathForms() {
        val byQuery = DeeplinkParser().apply { parse(Uri.parse("alvenor://deeplink?item_type=program&item_id=12")) }
        assertEquals(DeeplinkType.Program, byQuery.mType)
        assertEquals("12", byQuery.mId)

        val byPath = DeeplinkParser().apply { parse(Uri.parse("https://www.example.org/video-kategorie/5/2/videos/44")) }
        assertEquals(DeeplinkType.Category, byPath.mType)
        assertEquals("5", byPath.mId)
        assertEquals("2", byPath.mIndex)
        assertEquals(DeeplinkType.Video, byPath.mIndexType)
        assertEquals("44", byPath.mIndexTypeId)

        val unknown = DeeplinkParser().apply { parse(Uri.parse("https://www.example.org/unknown")) }
        assertFalse(unknown.hasValidData())
        assertNull(unknown.mId)
    }

    @Test
    fun readableSizesAndFormRules() {
        assertEquals("5 MB", StringUtil.bytesToReadableSize(5_242_880L))
        assertEquals("1.50 GB", StringUtil.bytesToReadableSize(1_610_612_736L))
        assertEquals("512 Bytes", StringUtil.bytesToReadableSize(512L))

        assertTrue(FormValidationHelper.isValidEmail("anna@example.org"))
        assertFalse(FormValidationHelper.isValidEmail("anna@"))
        assertTrue(FormValidationHelper.isValidPasswordLength("secret"))
        assertFalse(FormValidationHelper.isValidPasswordLength("short"))
        assertTrue(FormValidationHelper.isValidName("Zoë-Marie"))
        assertFalse(FormValidationHelper.isValidName("R2D2"))
    }

    @Test
    fun daysBetweenTruncatesTowardZero() {
        val start = Calendar.getInstance()
        val end = (start.clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, 47) }
        assertEquals(1L, daysBetween(start, end))
        assertEquals(-1L, daysBetween(end, start))
    }
}
