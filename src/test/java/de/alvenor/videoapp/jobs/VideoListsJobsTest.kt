package de.alvenor.videoapp.jobs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.AppTestSupport
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.home.HomeVideosCategoriesVerticalFragment
import de.alvenor.videoapp.videoList.VideoListFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Issue: video lists, search and filters; each job from the app's start, through its real screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class VideoListsJobsTest {

    private val backend: BackendServer = AppTestSupport.startBackend()

    @After
    fun tearDown() = backend.stop()

    /** Job 26: Home's videos title lists all video categories; a category opens its videos. */
    @Test
    fun job26_allVideoCategories() {
        val main = openCategories()
        assertTrue(AppTestSupport.texts(shown(main)!!.requireView()).containsAll(listOf("Sanfte Praxis", "Kraft & Flow", "Meditation & Atmung")))
        click(shown(main)!!.requireView(), "Kraft & Flow")
        waitFor(main) { shown(main) is VideoListFragment && "Kraftvoller Vinyasa" in AppTestSupport.texts(shown(main)!!.requireView()) }
        assertEquals(listOf("Vinyasa am Mittag", "Kraftvoller Vinyasa"), titles(main))
    }

    /** Job 27: a category lists its videos newest first; the sort sheet re-sorts them (shortest first). */
    @Test
    fun job27_categoryVideoList() {
        val main = openCategories()
        click(shown(main)!!.requireView(), "Sanfte Praxis")
        waitFor(main) { shown(main) is VideoListFragment && titles(main).size == 3 }
        assertEquals(listOf("Abendentspannung", "Sanfter Morgen-Flow", "Yin für den Rücken"), titles(main))
        main.findViewById<View>(R.id.sortButton).performClick()
        waitFor(main) { main.getString(R.string.video_list_sort_length_asc) in dialogTexts() }
        click(ShadowDialog.getLatestDialog().window!!.decorView, main.getString(R.string.video_list_sort_length_asc))
        waitFor(main) { titles(main) == listOf("Sanfter Morgen-Flow", "Abendentspannung", "Yin für den Rücken") }
        assertEquals(main.getString(R.string.video_list_sort_length_asc), main.findViewById<TextView>(R.id.sortButton).text.toString())
    }

    // ---- helpers ----

    private fun startAnna(): Activity = AppTestSupport.startApp("anna@example.com", "anna-pass-1", 40) {
        it is MainActivity && "Hello Anna!" in AppTestSupport.texts(it.window.decorView)
    }.also { assertTrue(it is MainActivity) }

    private fun openCategories(): Activity = startAnna().also { main ->
        AppTestSupport.idle(1000)
        main.findViewById<View>(R.id.sectionTitle).performClick()
        waitFor(main) { shown(main) is HomeVideosCategoriesVerticalFragment && "Kraft & Flow" in AppTestSupport.texts(shown(main)!!.requireView()) }
    }

    /** The video titles of the shown screen's rows, in order. */
    private fun titles(main: Activity): List<String> {
        val found = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view.id == R.id.videoTitle) found += (view as TextView).text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        shown(main)?.view?.let(::walk)
        return found
    }

    private fun shown(main: Activity): Fragment? =
        (main as FragmentActivity).supportFragmentManager.findFragmentById(R.id.main_display_content)

    private fun dialogTexts(): List<String> =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { AppTestSupport.texts(it.window!!.decorView) } ?: emptyList()

    private fun find(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString().trim() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Clicks the nearest clickable view holding the visible text. */
    private fun click(root: View, text: String) {
        var view: View? = find(root, text) ?: error("no '$text' in ${AppTestSupport.texts(root)}")
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
    }

    /** Idles until [condition] holds (15 s at most); fails with what the screen shows otherwise. */
    private fun waitFor(activity: Activity, condition: () -> Boolean) {
        if (!AppTestSupport.await(15, condition)) {
            println("FAILED FRAGS " + (activity as FragmentActivity).supportFragmentManager.fragments.map { it.javaClass.simpleName })
            println("FAILED TEXTS " + AppTestSupport.texts(activity.window.decorView))
            println("FAILED DIALOG " + dialogTexts())
            throw AssertionError("condition not met")
        }
    }
}
