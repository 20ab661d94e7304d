package de.alvenor.videoapp.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.alvenor.videoapp.AppTestSupport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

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
@Config(qualifiers = "w360dp-h640dp-xhdpi") // a 720x1280 phone screen
class StartApp {

    @Test
    fun start() {
        val backend = AppTestSupport.startBackend()
        try {
            val account = System.getProperty("start.account")
            if (account != null) println("[start] signing in as $account")
            val activity = AppTestSupport.startApp(account, System.getProperty("start.password"),
                (System.getProperty("start.seconds") ?: "20").toLong())
            report(activity)
        } finally {
            backend.stop()
        }
    }

    private fun report(activity: Activity) {
        val root = activity.window.decorView
        AppTestSupport.frames(activity, 1000) // running scrolls and animations settle as on a display
        println("[start] screen: ${activity.javaClass.name}")
        val fragments = (activity as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
        println("[start] fragments: " + fragments.filter { it.isVisible }.joinToString { it.javaClass.simpleName })
        println("[start] texts: " + AppTestSupport.texts(root).joinToString(" | "))
        val controls = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view.isClickable && view.isEnabled) controls += (view as? TextView)?.text?.toString()?.trim().orEmpty().ifEmpty { idName(view) }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        println("[start] controls: " + controls.joinToString(" | "))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        FileOutputStream("target/start-screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] saved target/start-screen.png")
    }

    private fun idName(view: View): String =
        if (view.id == View.NO_ID) view.javaClass.simpleName
        else runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.javaClass.simpleName)
}
