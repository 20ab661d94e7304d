/*
 * Checks the API path constants and the enum lookups by server value. Paths are built relative,
 * without a leading slash, with ids filled in. The Uri and regex checks mirror how request routing
 * compares them, and the enum checks cover a known value, an empty string, a null and a number.
 */
package de.alvenor.videoapp.global.helper

import android.net.Uri
import de.alvenor.videoapp.global.helper.Constants.APIPath
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConstantsTest {

    @Test
    fun apiPathsAreRelativeAndFillTheirIds() {
        assertEquals("api/v2/user", APIPath.User.path())
        assertEquals("api/v3/bookmarks_lists", APIPath.UserLists.path())
        assertEquals("api/v1/program/7/leave", APIPath.ProgramLeave.path(7))

        // The routing of ApiRequestService compares Uri paths and matches these id patterns.
        assertEquals(APIPath.FavoritesList.path(), Uri.parse(APIPath.FavoritesList.path() + "?only_ids=true").path)
        // Once the path follows a host, the parsed path gains a leading slash, so routing has to
        // compare against "/" plus the constant.
        assertEquals("/" + APIPath.FBSignUpIn.path(), Uri.parse("http://127.0.0.1:18765/" + APIPath.FBSignUpIn.path() + "?client_id=x").path)
        assertTrue(Regex("api\\/v1\\/videos\\/([^\\/]+)\\/star").matches(APIPath.FavoritesAdd.path(42)))
        assertTrue(Regex("api\\/v1\\/article\\/([^\\/]+)\\/viewed").matches(APIPath.ArticleViewedEvent.path(5)))
    }

    @Test
    fun serverValuesMapToTheirTypes() {
        assertEquals(Constants.PassPaymentChannel.Google, Constants.PassPaymentChannel.byValue("google"))
        // An empty server value maps to null, not to a default channel.
        assertEquals(null, Constants.PassPaymentChannel.byValue(""))
        // A missing effort maps to All, while a number maps to its own level.
        assertEquals(Constants.Effort.All, Constants.Effort.byValue(null))
        assertEquals(Constants.Effort.Three, Constants.Effort.byValue(3))
        // A rating level goes into the feedback JSON as its server value.
        assertEquals("""{"video_level":"hard"}""", JSONObject().put("video_level", Constants.VideoRateLevels.Hard).toString())
    }
}
