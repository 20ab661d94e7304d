package de.alvenor.videoapp.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.AppTestSupport
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.googlefit.helpers.GoogleFitHelper
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Issue 23, Google Fit and Cast: each job from the app's start, through its real screens, to the device services' stand-ins. */
@RunWith(RobolectricTestRunner::class)
class FitCastJobsTest {

    private val backend: BackendServer = AppTestSupport.startBackend()

    @After
    fun tearDown() = backend.stop()

    /** Job 73: the Google Fit switch asks Google for the Fit permission: refused, Fit stays off; granted, Fit is on; switched off, it is off again. */
    @Test
    fun job73_connectDisconnectGoogleFit() {
        val main = startBen()
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        assertTrue(AppTestSupport.await(10) { settings()?.findViewById<RecyclerView>(R.id.rv_styles)?.isShown == true })
        // the row is further down the settings list
        assertTrue(AppTestSupport.await(10) { find(settings()!!, "Google Fit") != null || settings()!!.findViewById<RecyclerView>(R.id.rv_styles).scrollBy(0, 300) == Unit && false })
        click(settings()!!, "Google Fit")
        assertTrue(AppTestSupport.await(10) { settings()?.findViewById<SwitchCompat>(R.id.switchCompat)?.isShown == true })
        val switch = settings()!!.findViewById<SwitchCompat>(R.id.switchCompat)
        assertFalse(switch.isChecked)

        switch.performClick()
        answerPermission(main, Activity.RESULT_CANCELED)
        assertTrue(AppTestSupport.await(5) { !switch.isChecked && !GoogleFitHelper.isGoogleFitEnabled() })
        switch.performClick()
        answerPermission(main, Activity.RESULT_OK)
        assertTrue(AppTestSupport.await(5) { switch.isChecked && GoogleFitHelper.isGoogleFitEnabled() })
        switch.performClick()
        assertTrue(AppTestSupport.await(5) { !switch.isChecked && !GoogleFitHelper.isGoogleFitEnabled() })
    }

    private fun startBen(): FragmentActivity {
        val main = AppTestSupport.startApp("ben@example.com", "ben-pass-1", 60) {
            it is MainActivity && "Hello Ben!" in AppTestSupport.texts(it.window.decorView)
        }
        assertTrue(main is MainActivity)
        AppTestSupport.idle(1500)
        return main as FragmentActivity
    }

    /** Google's permission screen, started by the app, answers as the user chose. */
    private fun answerPermission(main: Activity, result: Int) {
        assertTrue(AppTestSupport.await(5) { shadowOf(main).peekNextStartedActivityForResult() != null })
        val request = shadowOf(main).nextStartedActivityForResult
        assertTrue(request.intent.toString(), request.intent.component?.packageName == main.packageName || request.intent.`package` != null)
        shadowOf(main).receiveResult(request.intent, result, Intent())
    }

    private fun settings(): View? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView

    private fun find(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString().trim() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun click(root: View, text: String) {
        var view: View? = find(root, text)
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
    }
}
