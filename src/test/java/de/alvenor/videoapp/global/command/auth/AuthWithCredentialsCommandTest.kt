package de.alvenor.videoapp.global.command.auth

import android.app.Application
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.vo.OAuthDataVo
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.services.networking.retrofit.RetroRepository
import de.alvenor.videoapp.global.services.networking.retrofit.RetroRepositoryImpl
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiService
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitService
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitStringUtils
import java.lang.reflect.Proxy
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Job 3: the password grant goes through the app's request router to the OAuth endpoint and its tokens reach the session. */
@RunWith(RobolectricTestRunner::class)
class AuthWithCredentialsCommandTest {

    private val server = BackendServer().start(0)
    private val app: Application = RuntimeEnvironment.getApplication()
    private val storedTokens = ArrayBlockingQueue<OAuthDataVo>(1)

    // Records what the command stores; nothing else of the session is asked for on this path.
    private val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISessionModel::class.java)) { _, method, args ->
        if (method.name == "setAuthenticationData") storedTokens.add(args[0] as OAuthDataVo)
        null
    } as ISessionModel

    private val api = Retrofit.Builder()
        .baseUrl(server.baseUrl() + "/")
        .addCallAdapterFactory(RetrofitService.ApiResponseCallAdapterFactory())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(RetrofitApiService::class.java)

    init {
        stopKoin() // the Application started the app's own graph
        startKoin {
            modules(module {
                single<ISessionModel> { session }
                single<CoroutineScope> { CoroutineScope(Dispatchers.IO) }
                single<RetroRepository> { RetroRepositoryImpl(api, RetrofitStringUtils(app)) }
                single<IApiRequestService> { ApiRequestService() }
            })
        }
    }

    @After
    fun tearDown() {
        stopKoin()
        server.stop()
    }

    @Test
    fun passwordLoginStoresTheIssuedTokens() {
        AuthWithCredentialsCommand(app, "anna@example.com", "anna-pass-1", null).execute()
        val tokens = storedTokens.poll(20, TimeUnit.SECONDS)
        assertEquals("bearer", tokens?.tokenType?.lowercase())
        assertEquals(true, tokens?.accessToken?.isNotBlank())
    }
}
