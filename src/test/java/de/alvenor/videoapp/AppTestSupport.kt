package de.alvenor.videoapp

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.firebase.messaging.FirebaseMessaging
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.auth.OnboardingActivity
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.vo.OAuthDataVo
import de.alvenor.videoapp.global.services.networking.retrofit.TokenAuthenticator
import de.alvenor.videoapp.pushNotifications.models.PushNotificationsModel
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.Permission
import java.time.Duration
import java.util.WeakHashMap

/**
 * Runs the app as a user meets it, for the start command and the job tests: the backend stand-in on the app's port,
 * the manifest's providers, an optional stored sign-in, the launcher activity, and the activities the app starts
 * while the main looper runs (a process restart is followed like Android relaunching the restart intent).
 */
object AppTestSupport {

    private class ProcessExit : SecurityException("process exit")

    /** Starts the backend stand-in on R.string.baseUrl's port; stop it when done. */
    fun startBackend(): BackendServer = BackendServer().start(BackendServer.APP_PORT)

    /** Android creates the manifest's content providers with the process; Robolectric leaves that to the caller. */
    fun createProviders() {
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
    }

    /** Stores the tokens of a password grant in the app's session, as after a login. */
    fun signIn(email: String, password: String) {
        val query = listOf("grant_type" to "password", "username" to email, "password" to password)
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val connection = URL("http://127.0.0.1:${BackendServer.APP_PORT}/oauth/token?$query").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        val body = JSONObject(connection.inputStream.bufferedReader().readText())
        KoinJavaComponent.get<ISessionModel>(ISessionModel::class.java).authenticationData = OAuthDataVo().apply {
            accessToken = body.getString("access_token")
            refreshToken = body.getString("refresh_token")
        }
    }

    /** The device's part: its network goes away or comes back (Wi-Fi), and the system broadcasts the change. */
    fun network(connected: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(if (!connected) null else
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /** Providers, optional sign-in, then the launcher; followed until [until] holds (or [seconds] pass when it never does). */
    fun startApp(account: String? = null, password: String? = null, seconds: Long = 20,
                 until: (Activity) -> Boolean = { false }): Activity {
        freshProcess()
        createProviders()
        account?.let { signIn(it, password.orEmpty()) }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return follow(launch(OnboardingActivity::class.java, launcher), seconds, until)
    }

    private var processOf: Application? = null

    /**
     * Statics outlive the test's application in Robolectric's sandbox, unlike in a new process: screens of an earlier
     * test stayed on EventBus's default bus and took the navigation events, PushNotificationsModel's Koin lazies still
     * held that test's session (its add_device got a 401), and TokenAuthenticator's flags stayed set. They start anew.
     */
    fun freshProcess() {
        // The Firestore stand-in's store is static too: an earlier test's SessionModel still heard the user's order
        // document and, with that test's tokens, logged the user out. Once per test, as its app is its process (a new
        // installation, on no FCM topic yet).
        if (processOf !== RuntimeEnvironment.getApplication()) {
            processOf = RuntimeEnvironment.getApplication()
            (Class.forName("com.google.firebase.firestore.DocumentStore").getDeclaredField("WATCHERS")
                .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            FirebaseMessaging.getInstance().testTopics().clear()
        }
        val bus = EventBus.getDefault()
        val subscribers = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }.get(bus) as Map<*, *>
        subscribers.keys.filterNotNull()
            .filter { it is Activity || it is Fragment || it.javaClass.enclosingClass?.let(Activity::class.java::isAssignableFrom) == true }
            .forEach { bus.unregister(it) }
        refreshKoinLazies(PushNotificationsModel::class.java.name)
        TokenAuthenticator.isReAuthenticationUnlocked = true
        TokenAuthenticator.hasForceLoggedOut = false
    }

    /** Idles the main looper while background work runs, launching each activity the app starts. */
    fun follow(start: Activity, seconds: Long = 20, until: (Activity) -> Boolean = { false }): Activity {
        var activity = start
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline && !until(activity)) {
            exitTrapped(activity) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            Thread.sleep(20)
            val next = shadowOf(activity).nextStartedActivity ?: continue
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            log("${activity.javaClass.simpleName} started ${cls.simpleName}")
            // as on a device: the starting activity pauses, the new one comes up, then the old one stops (and ends when finishing)
            val previous = controllers[activity]
            exitTrapped(activity) { previous?.pause() }
            activity = launch(cls, next)
            exitTrapped(activity) { previous?.stop(); if (previous?.get()?.isFinishing == true) previous.destroy() }
        }
        return activity
    }

    /** As Android does when [finishing] ends: it pauses, the activity below it comes back, then it stops and is destroyed. */
    fun returnTo(below: Activity, finishing: Activity): Activity {
        exitTrapped(finishing) { controllers[finishing]?.pause() }
        exitTrapped(below) { controllers[below]?.restart()?.resume() }
        exitTrapped(finishing) { controllers[finishing]?.stop()?.destroy() }
        return below
    }

    /** As Android does when the user goes to the home screen: the shown activity pauses and stops. */
    fun leave(activity: Activity) = exitTrapped(activity) { controllers[activity]?.pause()?.stop() }

    /** Idles the main looper for [millis] of app time while background threads (network, tasks) get real time too. */
    fun idle(millis: Long = 1000) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Polls [condition] while idling, up to [seconds]; true when it held. */
    fun await(seconds: Long = 10, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            idle(100)
        }
        return condition()
    }

    /** Draws the activity's window every 16 ms of [millis] app time, as a display does, so running scrolls advance. */
    fun frames(activity: Activity, millis: Long) {
        val root = activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888))
        // a display stamps each frame's time on the window, which view animations (a list's layout animation) run by
        val attachInfo = View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }.get(root)
        val drawingTime = attachInfo.javaClass.getDeclaredField("mDrawingTime").apply { isAccessible = true }
        repeat((millis / 16).toInt()) {
            drawingTime.set(attachInfo, SystemClock.uptimeMillis())
            root.draw(canvas)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    private val controllers = WeakHashMap<Activity, ActivityController<out Activity>>()

    fun launch(cls: Class<out Activity>, intent: Intent): Activity {
        val controller = Robolectric.buildActivity(cls, intent)
        controllers[controller.get()] = controller
        exitTrapped(controller.get()) { controller.setup() }
        return controller.get()
    }

    /** As after the process was killed in the background: a new instance restores the activity's state, parcelled as the system keeps it. */
    fun restore(activity: Activity): Activity {
        val controller = controllers.remove(activity)!!
        val state = Bundle()
        exitTrapped(activity) { controller.pause().stop().saveInstanceState(state).destroy() }
        val parcel = Parcel.obtain().apply { writeBundle(state); setDataPosition(0) }
        val restored = parcel.readBundle(activity.classLoader).also { parcel.recycle() }
        val next = Robolectric.buildActivity(activity.javaClass, activity.intent)
        controllers[next.get()] = next
        exitTrapped(next.get()) { next.setup(restored) }
        return next.get()
    }

    /** The visible texts of a screen, in layout order. */
    fun texts(root: View): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            (view as? TextView)?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { texts += it }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return texts
    }

    // The app ends its process to restart in the user's language; the exit is stopped and the restart followed.
    private fun exitTrapped(activity: Activity, step: () -> Unit) {
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw ProcessExit()
        })
        try {
            step()
        } catch (e: Throwable) {
            if (generateSequence(e) { it.cause }.none { it is ProcessExit }) throw e
            log("${activity.javaClass.simpleName} ended the process to restart the app")
        } finally {
            System.setSecurityManager(null)
        }
    }

    private fun log(line: String) = println("[start] $line")

    /**
     * The tests' process lives on between tests (one Robolectric sandbox), a device's doesn't: the Koin values that
     * these Kotlin objects (by class name) took lazily in an earlier test are taken again from this test's Koin.
     */
    fun refreshKoinLazies(vararg objectClasses: String) {
        for (name in objectClasses) {
            val instance = Class.forName(name).getField("INSTANCE").get(null)
            instance.javaClass.declaredFields.filter { it.name.endsWith("\$delegate") }.forEach { field ->
                field.isAccessible = true
                val lazy = field.get(instance) as? Lazy<*> ?: return@forEach
                if (!lazy.isInitialized()) return@forEach
                val old = lazy.value!!
                val type = generateSequence<Class<*>>(old.javaClass) { it.superclass }.flatMap { sequenceOf(it) + it.interfaces.asSequence() }
                    .firstOrNull { runCatching { KoinJavaComponent.get<Any>(it) }.isSuccess } ?: return@forEach
                lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }.set(lazy, { KoinJavaComponent.get<Any>(type) })
                lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
                    .set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
            }
        }
    }

    /** The texts of the dialog showing last, if it shows. */
    fun dialogTexts(): List<String> =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView) } ?: emptyList()

    fun find(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString().trim() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Clicks the nearest clickable view holding the visible text. */
    fun click(root: View, text: String) {
        var view: View? = find(root, text) ?: error("no '$text' in ${texts(root)}")
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
    }

    /** A finger's touch (down and up) at the view's centre, dispatched to its window as the screen gives it; the click it posts runs. */
    fun tap(activity: Activity, view: View) {
        val at = IntArray(2).also(view::getLocationInWindow)
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) activity.window.decorView
            .dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles until [condition] holds (15 s at most); fails with what the screen shows otherwise. */
    fun waitFor(activity: Activity, condition: () -> Boolean) {
        if (!await(15, condition)) {
            dump("FAILED", activity)
            throw AssertionError("condition not met")
        }
    }

    private fun dump(tag: String, activity: Activity) {
        println("$tag FRAGS " + (activity as FragmentActivity).supportFragmentManager.fragments.map { it.javaClass.simpleName })
        println("$tag TEXTS " + texts(activity.window.decorView))
        println("$tag DIALOG " + dialogTexts())
    }
}
