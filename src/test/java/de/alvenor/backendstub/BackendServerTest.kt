/*
 * Drives BackendServer over real HTTP through its baseUrl. One test walks sign-up, a repeated
 * sign-up, a password grant, reading the user, token expiry on the server's adjustable clock, a
 * refresh that works only once, and creating then listing a bookmark list. JUnit builds a new
 * instance for each test method, so each test gets its own server, stopped afterwards.
 */
package de.alvenor.backendstub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class BackendServerTest {
    private val server = BackendServer().start(0)
    private val http = HttpClient.newHttpClient()

    @After
    fun stopServer() = server.stop()

    /**
     * Every request is sent with a JSON Content-Type, even without a body; the bearer header is
     * added only when a token is given.
     */
    private fun call(method: String, path: String, body: String? = null, token: String? = null): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI.create(server.baseUrl() + path))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
        // header changes the builder itself, so its return value can be dropped.
        token?.let { request.header("Authorization", "Bearer $it") }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Throws if the body is not a JSON object.
     */
    private fun json(response: HttpResponse<String>): JsonObject = JsonParser.parseString(response.body()).asJsonObject

    @Test
    fun signUpLoginRefreshAndListChangeOverHttp() {
        val signUp = """{"user":{"email":"new@example.com","password":"secret1","password_confirmation":"secret1","tos_accepted":true,"locale":"en"}}"""
        assertEquals(200, call("POST", "/api/v2/user?client_id=app", signUp).statusCode())
        val taken = call("POST", "/api/v2/user?client_id=app", signUp)
        assertEquals(422, taken.statusCode())
        assertEquals("This e-mail address is already taken.", json(taken)["message"].asString)

        // The password grant takes its credentials in the query string with an empty scope.
        val login = json(call("POST", "/oauth/token?grant_type=password&username=new@example.com&password=secret1&scope="))
        val user = json(call("GET", "/api/v2/user", token = login["access_token"].asString))["user"].asJsonObject
        assertEquals("new@example.com", user["email"].asString)
        assertFalse(user["can_stream_all_videos"].asBoolean)

        // Three hours on the server's clock are enough for the access token to be refused with
        // 401.
        server.advanceClock(Duration.ofHours(3))
        assertEquals(401, call("GET", "/api/v2/user", token = login["access_token"].asString).statusCode())
        val refreshPath = "/oauth/token?grant_type=refresh_token&refresh_token=" + login["refresh_token"].asString
        val token = json(call("POST", refreshPath))["access_token"].asString
        // A refresh token that has been used once is refused with 401.
        assertEquals(401, call("POST", refreshPath).statusCode())

        val list = """{"title":"Evening","item_type":"Video","created_place":"home_page","item_ids":[105]}"""
        // The new list comes first in the listing and counts its single item id.
        val listId = json(call("POST", "/api/v3/bookmarks_lists", list, token))["id"].asInt
        val lists = json(call("GET", "/api/v3/bookmarks_lists", token = token))["lists"].asJsonArray
        assertEquals(listId, lists[0].asJsonObject["id"].asInt)
        assertEquals(1, lists[0].asJsonObject["number_of_items"].asInt)
    }
}
