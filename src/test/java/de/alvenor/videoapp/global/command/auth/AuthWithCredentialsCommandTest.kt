package de.alvenor.videoapp.global.command.auth

import android.os.Looper
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.auth.model.ISessionModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 3: the password grant goes through the app's request router to the OAuth endpoint and its tokens reach the session. */
@RunWith(RobolectricTestRunner::class)
class AuthWithCredentialsCommandTest {

    private val server = BackendServer().start(BackendServer.APP_PORT) // the app's R.string.baseUrl

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun passwordLoginStoresTheIssuedTokens() {
        val session = KoinJavaComponent.get<ISessionModel>(ISessionModel::class.java) // the Application's graph
        AuthWithCredentialsCommand(RuntimeEnvironment.getApplication(), "anna@example.com", "anna-pass-1", null).execute()
        val deadline = System.currentTimeMillis() + 20_000
        while (session.authenticationData?.accessToken.isNullOrBlank() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("bearer", session.authenticationData?.tokenType?.lowercase())
        assertEquals(true, session.authenticationData?.accessToken?.isNotBlank())
    }
}
