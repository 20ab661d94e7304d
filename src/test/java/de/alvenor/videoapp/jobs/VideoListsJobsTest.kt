package de.alvenor.videoapp.jobs

import android.app.Activity
import android.app.SearchManager
import android.app.SearchableInfo
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.AttributeSet
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.AppTestSupport
import de.alvenor.videoapp.AppTestSupport.click
import de.alvenor.videoapp.AppTestSupport.dialogTexts
import de.alvenor.videoapp.AppTestSupport.find
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.MainActivity
import com.google.android.material.navigation.NavigationView
import de.alvenor.videoapp.global.searchFilters.FilterAndSearchUseCase
import de.alvenor.videoapp.global.searchFilters.fragment.ResultFragment
import de.alvenor.videoapp.global.searchFilters.search_suggestions.SearchSuggestionProvider
import de.alvenor.videoapp.home.HomeFragment
import de.alvenor.videoapp.home.HomeVideosCategoriesVerticalFragment
import de.alvenor.videoapp.videoList.VideoListFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.xmlpull.v1.XmlPullParser

/** Video lists, search and filters: each job from the app's start, through its real screens, against the backend stand-in. */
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

    /** Job 27: a category lists its videos newest first, page by page; the sort sheet re-sorts them (shortest first), and scrolling again reaches every page. */
    @Test
    fun job27_categoryVideoList() {
        val main = openCategories()
        click(shown(main)!!.requireView(), "Sanfte Praxis")
        waitFor(main) { shown(main) is VideoListFragment && titles(main).isNotEmpty() }
        // a row fits its grid cell: its title gets a width, and the row is shorter than the list
        assertTrue(main.findViewById<View>(R.id.videoTitle).width > 0)
        assertTrue(main.findViewById<View>(R.id.cv_root).height < main.findViewById<View>(R.id.videoListRecyclerView).height)
        val rounds = (1..28).map { "Sanfte Runde $it" }
        assertEquals(listOf("Abendentspannung", "Sanfter Morgen-Flow", "Yin für den Rücken") + rounds, scrollThrough(main, R.id.videoListRecyclerView))
        main.findViewById<View>(R.id.sortButton).performClick()
        waitFor(main) { main.getString(R.string.video_list_sort_length_asc) in dialogTexts() }
        click(ShadowDialog.getLatestDialog().window!!.decorView, main.getString(R.string.video_list_sort_length_asc))
        val shortest = listOf("Sanfter Morgen-Flow", "Abendentspannung", "Yin für den Rücken") + rounds
        waitFor(main) { top(main, R.id.videoListRecyclerView).take(3) == shortest.take(3) }
        assertEquals(main.getString(R.string.video_list_sort_length_asc), main.findViewById<TextView>(R.id.sortButton).text.toString())
        assertEquals(shortest, scrollThrough(main, R.id.videoListRecyclerView))
    }


    /** Job 28: a blank query is ignored; a query runs the title search; it comes back as a suggestion from two letters on, beside each matching video once, and picking it searches again. */
    @Test
    @Config(shadows = [ManifestSearchManager::class])
    fun job28_textSearchWithSuggestions() {
        val main = startAnna() as MainActivity
        search(main, " ")
        AppTestSupport.idle(1000)
        assertTrue(shown(main) is HomeFragment)
        search(main, "Vinyasa")
        waitFor(main) { shown(main) is ResultFragment && titles(main).size == 2 }
        assertEquals(setOf("Kraftvoller Vinyasa", "Vinyasa am Mittag"), titles(main).toSet())

        main.onBackPressed()
        waitFor(main) { shown(main) is HomeFragment }
        if (!main.searchBar!!.isExpanded) AppTestSupport.tap(main, main.searchBar!!.getChildAt(0))
        val input = main.findViewById<EditText>(R.id.search_bar_input_text)
        input.setText("Vi")
        waitFor(main) { popup("Vinyasa") != null && popup("Vinyasa am Mittag") != null }
        // "Vi" is already capitalized, so both title queries find the video: it is suggested once
        assertEquals(1, AppTestSupport.texts(popup("Vinyasa")!!.rootView).count { it == "Vinyasa am Mittag" })
        input.setText("V")
        AppTestSupport.idle(300)
        assertFalse(main.searchBar!!.searchAutocomplete!!.isPopupShowing)
        input.setText("Vi")
        waitFor(main) { popup("Vinyasa") != null }
        click(popup("Vinyasa")!!.parent as View, "Vinyasa")
        waitFor(main) { shown(main) is ResultFragment && titles(main).size == 2 }

        // on Home the expanded search leaves the menu button free: its tap opens the drawer, which collapses the search
        main.onBackPressed()
        waitFor(main) { shown(main) is HomeFragment }
        if (!main.searchBar!!.isExpanded) AppTestSupport.tap(main, main.searchBar!!.getChildAt(0))
        assertTrue(main.searchBar!!.isExpanded)
        AppTestSupport.tap(main, main.findViewById(R.id.material_menu_button))
        AppTestSupport.frames(main, 1000)
        assertTrue(main.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
        assertFalse(main.searchBar!!.isExpanded)
    }

    /** Job 29 (after the process was killed in the background with the filter screen open): the filter screen lists the backend's options; submit is off until a filter is chosen; level, effort, style and duration update the count; a style is sent and counted once, a duration sent; submitting shows those videos. */
    @Test
    fun job29_filterScreen() {
        val main = AppTestSupport.restore(openFilter())
        waitFor(main) { main.findViewById<View>(R.id.foc_level)?.isShown == true }
        val submit = main.findViewById<Button>(R.id.buttonSubmit)
        assertFalse(submit.isEnabled)
        main.findViewById<View>(R.id.foc_level).performClick()
        waitFor(main) { find(main.window.decorView, "Fortgeschritten") != null }
        assertTrue(AppTestSupport.texts(main.window.decorView).containsAll(listOf("Einsteiger", "Grundstufe", "Mittelstufe")))
        click(main.window.decorView, "Fortgeschritten")
        waitFor(main) { submit.isEnabled && submit.text.toString() == main.getString(R.string.text_button_apply_results).format(3) }
        submit.performClick()
        waitFor(main) { submit.text.toString() == main.getString(R.string.text_button_show_results).format(3) }
        main.findViewById<View>(R.id.foc_efforts).performClick()
        waitFor(main) { find(main.window.decorView, "Leicht") != null }
        main.findViewById<View>(R.id.iv_effort_1).performClick()
        waitFor(main) { submit.text.toString() == main.getString(R.string.text_button_apply_results).format(2) }
        submit.performClick()
        waitFor(main) { submit.text.toString() == main.getString(R.string.text_button_show_results).format(2) }
        main.findViewById<View>(R.id.foc_style).performClick()
        waitFor(main) { find(main.window.decorView, "Yin") != null }
        click(main.window.decorView, "Yin")
        waitFor(main) { submit.text.toString() == main.getString(R.string.text_button_apply_results).format(1) }
        submit.performClick()
        waitFor(main) { submit.text.toString() == main.getString(R.string.text_button_show_results).format(1) }
        main.findViewById<View>(R.id.foc_duration).performClick()
        waitFor(main) { find(main.window.decorView, "30 bis 60 Min.") != null }
        click(main.window.decorView, "30 bis 60 Min.")
        waitFor(main) { submit.text.toString() == main.getString(R.string.text_button_apply_results).format(1) }
        submit.performClick()
        waitFor(main) { submit.text.toString() == main.getString(R.string.text_button_show_results).format(1) }
        submit.performClick()
        waitFor(main) { shown(main) is ResultFragment && titles(main) == listOf("Yin für den Rücken") }
        val filters = KoinJavaComponent.get<FilterAndSearchUseCase>(FilterAndSearchUseCase::class.java)
        assertEquals("23", filters.getSubmittedFilters()["style_options"])
        assertEquals("3", filters.getSubmittedFilters()["duration_options"])
        assertEquals(4, filters.getSubmittedFiltersCount())
    }

    /** Job 30: filter results come newest first from the backend, page by page; the sort menu re-submits them shortest first, and scrolling again reaches every page. */
    @Test
    @Config(qualifiers = "h1600dp")
    fun job30_searchFilterResults() {
        val main = openFilter()
        main.findViewById<View>(R.id.foc_level).performClick()
        waitFor(main) { find(main.window.decorView, "Einsteiger") != null }
        click(main.window.decorView, "Einsteiger")
        val submit = main.findViewById<Button>(R.id.buttonSubmit)
        waitFor(main) { submit.text.toString() == main.getString(R.string.text_button_apply_results).format(32) }
        submit.performClick()
        waitFor(main) { submit.text.toString() == main.getString(R.string.text_button_show_results).format(32) }
        submit.performClick()
        waitFor(main) { shown(main) is ResultFragment && titles(main).isNotEmpty() }
        val rounds = (1..28).map { "Sanfte Runde $it" }
        assertEquals(listOf("Abendentspannung", "Sanfter Morgen-Flow", "Yin für den Rücken", "Atem-Meditation") + rounds, scrollThrough(main, R.id.rv_search_results))

        main.findViewById<View>(R.id.sort_by_container).performClick()
        val shortestFirst = main.getString(R.string.video_list_sort_length_asc)
        waitFor(main) { shortestFirst in dialogTexts() }
        click(ShadowDialog.getLatestDialog().window!!.decorView, shortestFirst)
        val shortest = listOf("Atem-Meditation", "Sanfter Morgen-Flow", "Abendentspannung", "Yin für den Rücken") + rounds
        waitFor(main) { top(main, R.id.rv_search_results).take(4) == shortest.take(4) }
        assertEquals(shortest, scrollThrough(main, R.id.rv_search_results))
    }

    /** Job 31: Settings' "delete search history" asks first; confirming empties the saved queries. */
    @Test
    @Config(qualifiers = "h1600dp")
    fun job31_clearSearchHistory() {
        val main = startAnna() as MainActivity
        search(main, "Yin")
        waitFor(main) { shown(main) is ResultFragment }
        assertEquals(1, savedQueries(main))
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        val item = main.getString(R.string.settings_section_alvenor_recent_search)
        waitFor(main) { item in dialogTexts() || find(main.window.decorView, item) != null }
        click(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: main.window.decorView, item)
        waitFor(main) { main.getString(R.string.settings_dialog_clear_history_button_positive) in dialogTexts() }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveButton).performClick()
        AppTestSupport.idle(500)
        assertEquals(0, savedQueries(main))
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

    /** A touch on the round filter button, as a finger gives it. */
    private fun openFilter(): Activity = startAnna().also { main ->
        AppTestSupport.tap(main, main.findViewById(R.id.filter_button))
        waitFor(main) { main.findViewById<View>(R.id.foc_level) != null && main.findViewById<View>(R.id.foc_level).isShown }
    }

    /** Opens the search bar by a tap on its button, types the query and presses the keyboard's search key. */
    private fun search(main: MainActivity, query: String) {
        if (!main.searchBar!!.isExpanded) AppTestSupport.tap(main, main.searchBar!!.getChildAt(0))
        assertTrue(main.searchBar!!.isExpanded)
        val input = main.findViewById<EditText>(R.id.search_bar_input_text)
        input.setText(query)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** The suggestion popup's row holding the text, if a popup window shows it. */
    private fun popup(text: String): View? =
        WindowManagerGlobal.getInstance().windowViews.lastOrNull { it.javaClass.simpleName.contains("Popup") }?.let { find(it, text) }

    private fun savedQueries(main: Activity): Int =
        main.contentResolver.query(Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/suggestions"), null, null, null, null)!!.use { it.count }

    /** Scrolls the list back to its top; the titles shown there. */
    private fun top(main: Activity, list: Int): List<String> {
        shown(main)!!.requireView().findViewById<RecyclerView>(list).scrollToPosition(0)
        AppTestSupport.idle(200)
        return titles(main)
    }

    /** Scrolls the list down to its end as a user does; the titles in the order they came into view. */
    private fun scrollThrough(main: Activity, list: Int): List<String> {
        val view = shown(main)!!.requireView().findViewById<RecyclerView>(list)
        val seen = LinkedHashSet(titles(main))
        while (AppTestSupport.await(3) { view.scrollBy(0, view.height / 2); seen.addAll(titles(main)) }) continue
        return seen.toList()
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

    /** Idles until [condition] holds (15 s at most); fails with what the screen shows otherwise. */
    private fun waitFor(activity: Activity, condition: () -> Boolean) {
        if (!AppTestSupport.await(15, condition)) {
            println("FAILED FRAGS " + (activity as FragmentActivity).supportFragmentManager.fragments.map { it.javaClass.simpleName })
            println("FAILED TEXTS " + AppTestSupport.texts(activity.window.decorView))
            println("FAILED DIALOG " + dialogTexts())
            throw AssertionError("condition not met")
        }
    }

    /** Android's SearchManager reads an activity's searchable from its manifest meta-data; Robolectric's answers null. */
    @Implements(SearchManager::class)
    class ManifestSearchManager {
        @Implementation
        fun getSearchableInfo(name: ComponentName): SearchableInfo? {
            val context = RuntimeEnvironment.getApplication()
            val resource = context.packageManager.getActivityInfo(name, PackageManager.GET_META_DATA).metaData?.getInt("android.app.searchable") ?: return null
            val xml = context.resources.getXml(resource)
            while (xml.next() != XmlPullParser.START_TAG) continue
            return SearchableInfo::class.java.getDeclaredConstructor(Context::class.java, AttributeSet::class.java, ComponentName::class.java)
                .apply { isAccessible = true }.newInstance(context, Xml.asAttributeSet(xml), name)
        }
    }
}
