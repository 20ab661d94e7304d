/*
 * Builds the repository on a real Retrofit client aimed at a JDK HttpServer on a loopback port,
 * and collects what the ratings flow emits. The handler reads the status and body fields on each
 * request, so a test sets them before calling ratings. Retrofit uses RetrofitService's call
 * adapter factory, so responses are wrapped by it. RetrofitStringUtils gets the Robolectric
 * application for its texts. JUnit creates a new instance per test, so each test has its own
 * server.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import android.app.Application
import com.sun.net.httpserver.HttpServer
import de.alvenor.videoapp.R
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Drives the repository against a local HTTP server: one success, one HTTP error, one failed connection. */
@RunWith(RobolectricTestRunner::class)
class RetroRepositoryImplTest {

    /**
     * Response status for the next request. A test overrides the default 200 before calling
     * ratings.
     */
    private var status = 200
    private var body = ""
    /**
     * Port 0 lets the system choose a free port, which server.address.port reads back when the
     * base URL is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/v3/user/video_ratings") { exchange ->
            val bytes = body.toByteArray()
            // The length is taken from the encoded bytes, not the string's characters, so it
            // matches what is written.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            // use closes the response body, which ends the exchange.
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val app: Application = RuntimeEnvironment.getApplication()

    private val repository = RetroRepositoryImpl(
        Retrofit.Builder()
            .baseUrl("http://127.0.0.1:${server.address.port}/")
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RetrofitService.ApiResponseCallAdapterFactory())
            .build()
            .create(RetrofitApiService::class.java),
        RetrofitStringUtils(app)
    )

    @After
    fun stopServer() = server.stop(0)

    /**
     * toList collects the whole flow, so the assertions see every emission, not only the last one.
     */
    private fun ratings() = runBlocking { repository.requestUserVideoRatings().toList() }

    @Test
    fun successEmitsTheData() {
        body = """{"12":1,"40":3}"""
        assertEquals(listOf(RetrofitDataState.success(mapOf("12" to 1, "40" to 3))), ratings())
    }

    @Test
    fun httpErrorEmitsTheBodyWithItsCode() {
        status = 401
        body = """{"error":"invalid_token"}"""
        // The HTTP code is placed in front of the server's fields: a 401 with
        // {"error":"invalid_token"} becomes {"code": 401, "error":"invalid_token"}.
        assertEquals(listOf(RetrofitDataState.error<Map<String, Int>>("""{"code": 401, "error":"invalid_token"}""")), ratings())
    }

    @Test
    fun failedConnectionEmitsTheDefaultErrorHeadline() {
        // With the server stopped before the request, no HTTP response exists, so the error falls
        // back to the default headline string.
        server.stop(0)
        val headline = app.getString(R.string.error_default_headline)
        assertEquals(listOf(RetrofitDataState.error<Map<String, Int>>(headline)), ratings())
    }
}
