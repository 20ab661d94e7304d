package de.alvenor.videoapp.start

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.auth.OnboardingActivity
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.vo.OAuthDataVo
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.Permission

/**
 * The start command (not a test; surefire runs it only when named):
 *
 *     mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.account=anna@example.com -Dstart.password=anna-pass-1]
 *
 * Starts the backend stand-in on the app's port, launches the manifest's launcher activity through the manifest's
 * Application class, follows the activities the app starts while the main looper runs, then prints the screen that
 * shows (activity, visible texts, clickable controls) and saves it as target/start-screen.png. With an account, the
 * tokens of a password grant are stored in the app's session first, as after a login.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val backend = BackendServer().start(BackendServer.APP_PORT)
        try {
            // Android creates the manifest's content providers with the process; Robolectric leaves that to the caller.
            val app = RuntimeEnvironment.getApplication()
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
                Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
            }
            System.getProperty("start.account")?.let { signIn(it, System.getProperty("start.password").orEmpty()) }
            // The app ends its process to restart in the user's language; Android then launches the restart intent.
            // Here the exit is stopped and the restart intent followed like any other started activity.
            System.setSecurityManager(object : SecurityManager() {
                override fun checkPermission(perm: Permission) {}
                override fun checkExit(status: Int) = throw ProcessExit()
            })
            var activity: Activity = launch(OnboardingActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            val deadline = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "20").toLong() * 1000
            while (System.currentTimeMillis() < deadline) {
                exitTrapped(activity) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)) }
                Thread.sleep(50)
                val next = shadowOf(activity).nextStartedActivity ?: continue
                val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
                println("[start] ${activity.javaClass.simpleName} started ${cls.simpleName}")
                activity = launch(cls, next)
            }
            report(activity)
        } finally {
            System.setSecurityManager(null)
            backend.stop()
        }
    }

    private class ProcessExit : SecurityException("process exit")

    private fun launch(cls: Class<out Activity>, intent: Intent): Activity {
        val controller = Robolectric.buildActivity(cls, intent)
        exitTrapped(controller.get()) { controller.setup() }
        return controller.get()
    }

    private fun exitTrapped(activity: Activity, step: () -> Unit) {
        try {
            step()
        } catch (e: Throwable) {
            if (generateSequence(e) { it.cause }.none { it is ProcessExit }) throw e
            println("[start] ${activity.javaClass.simpleName} ended the process to restart the app")
        }
    }

    private fun signIn(email: String, password: String) {
        val query = listOf("grant_type" to "password", "username" to email, "password" to password)
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val connection = URL("http://127.0.0.1:${BackendServer.APP_PORT}/oauth/token?$query").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        val body = JSONObject(connection.inputStream.bufferedReader().readText())
        KoinJavaComponent.get<ISessionModel>(ISessionModel::class.java).authenticationData = OAuthDataVo().apply {
            accessToken = body.getString("access_token")
            refreshToken = body.getString("refresh_token")
        }
        println("[start] signed in as $email")
    }

    private fun report(activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        println("[start] screen: ${activity.javaClass.name}")
        val fragments = (activity as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
        println("[start] fragments: " + fragments.filter { it.isVisible }.joinToString { it.javaClass.simpleName })
        val texts = mutableListOf<String>()
        val controls = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            val label = (view as? TextView)?.text?.toString()?.trim().orEmpty()
            if (label.isNotEmpty()) texts += label
            if (view.isClickable && view.isEnabled) controls += label.ifEmpty { idName(view) }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        println("[start] texts: " + texts.joinToString(" | "))
        println("[start] controls: " + controls.joinToString(" | "))
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        FileOutputStream("target/start-screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] saved target/start-screen.png")
    }

    private fun idName(view: View): String =
        if (view.id == View.NO_ID) view.javaClass.simpleName
        else runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.javaClass.simpleName)
}
