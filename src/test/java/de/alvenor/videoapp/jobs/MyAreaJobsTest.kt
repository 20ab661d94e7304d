package de.alvenor.videoapp.jobs

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import de.alvenor.backendstub.BackendServer
import de.alvenor.videoapp.AppTestSupport
import de.alvenor.videoapp.AppTestSupport.click
import de.alvenor.videoapp.AppTestSupport.dialogTexts
import de.alvenor.videoapp.AppTestSupport.find
import de.alvenor.videoapp.AppTestSupport.waitFor
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.command.setup.SetupServerDeliveredVideosCommand
import de.alvenor.videoapp.myAlvenor.MyAlveNorFragment
import de.alvenor.videoapp.myAlvenor.MyVideosListFragment
import de.alvenor.videoapp.myprofile.presentation.view.QAYogaProfileActivity
import de.alvenor.videoapp.myprofile.presentation.view.fragment.YogaProfileFragment
import de.alvenor.videoapp.userLists.views.fragment.UserListDetailsFragment
import de.alvenor.videoapp.userLists.views.fragment.UserListsFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** Favourites, user lists, My area and yoga profile: each job from the app's start, through its real screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MyAreaJobsTest {

    /**
     * JUnit 4 builds one instance per test method, so this initializer gives each test its own
     * server, whose baseUrl get reads from.
     */
    private val backend: BackendServer = AppTestSupport.startBackend()

    /**
     * Runs after every test, passing or failing, so the next instance can start its own server.
     */
    @After
    fun tearDown() = backend.stop()

    /** Job 38: a video's heart opens the list sheet; a blank new list name is refused; favourite, an old and a new list are saved. */
    @Test
    fun job38_favouriteAndAddToUserLists() {
        val main = startAnna()
        // Opens the category on Home; the next wait polls until its video rows are shown.
        click(main.window.decorView, "Sanfte Praxis")
        waitFor(main) { find(main.window.decorView, "Abendentspannung") != null }
        // rowOf climbs from the title text to the row holding favButton, so the heart pressed is
        // the one of "Abendentspannung"; the later checks expect id 106 for it.
        rowOf(find(main.window.decorView, "Abendentspannung")!!, R.id.favButton).performClick()
        waitFor(main) { "Morgenroutine" in dialogTexts() }
        // Kept as sheet because getLatestDialog will soon return the create dialog, and the sheet
        // is still needed after that dialog closes.
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.newListLayout).performClick()
        AppTestSupport.idle(500)
        val create = ShadowDialog.getLatestDialog()
        // A single space counts as blank, so the dialog must show the empty-input warning instead
        // of creating a list.
        create.findViewById<EditText>(R.id.et_input).setText(" ")
        create.findViewById<View>(R.id.button).performClick()
        AppTestSupport.idle(500)
        assertEquals(main.getString(R.string.text_warning_empty_input), create.findViewById<TextInputLayout>(R.id.til_input).error)
        create.findViewById<EditText>(R.id.et_input).setText("Abendruhe")
        create.findViewById<View>(R.id.button).performClick()
        // The new name appearing in the sheet's own window shows the create dialog has handed
        // control back to the sheet.
        waitFor(main) { "Abendruhe" in AppTestSupport.texts(sheet.window!!.decorView) }
        // Only favourites and Morgenroutine are clicked, yet the check further down expects the
        // video in every list, Abendruhe included.
        click(sheet.window!!.decorView, main.getString(R.string.list_selection_my_favourites_1_line))
        click(sheet.window!!.decorView, "Morgenroutine")
        sheet.findViewById<View>(R.id.submit_button).performClick()
        waitFor(main) { !sheet.isShowing }

        assertTrue(106 in ints(get("api/v1/favorite_videos?only_ids=true"), "favorite_videos"))
        val lists = get("api/v3/bookmarks_lists").getJSONArray("lists")
        // Maps each title to its id; two lists with the same title would collapse into one entry.
        val titles = (0 until lists.length()).associate { lists.getJSONObject(it).getString("title") to lists.getJSONObject(it).getInt("id") }
        // Compared as sets, so order is ignored: the lists holding item 106 must be exactly all of
        // the user's lists.
        assertEquals(titles.values.toSet(), ints(get("api/v3/bookmarks_lists/find_item?item_id=106&item_type=Video"), "bookmarks_lists_ids").toSet())
        assertEquals(setOf("Morgenroutine", "Abendruhe"), titles.keys)
    }

    /** Job 39: the overview shows Favourites and the user's list with counts; a blank name is refused, a new list is created and opened. */
    @Test
    fun job39_userListsOverview() {
        val main = startAnna()
        drawer(main, R.id.nav_user_lists)
        waitFor(main) { "Morgenroutine" in AppTestSupport.texts(main.window.decorView) }
        val grid = main.findViewById<RecyclerView>(R.id.rv_user_lists)
        // findViewHolderForAdapterPosition is null for a row not laid out, and the !! turns that
        // into a failure; here position 1 opens the create dialog.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.cv_root).performClick()
        AppTestSupport.idle(500)
        val create = ShadowDialog.getLatestDialog()
        // The button is pressed with the field untouched, to check the empty-name warning.
        create.findViewById<View>(R.id.button).performClick()
        AppTestSupport.idle(500)
        assertEquals(main.getString(R.string.text_warning_empty_input), create.findViewById<TextInputLayout>(R.id.til_input).error)
        create.findViewById<EditText>(R.id.et_input).setText("Abendruhe")
        create.findViewById<View>(R.id.button).performClick()
        // Creating a list opens its details screen.
        waitFor(main) { shown(main) is UserListDetailsFragment }
        val lists = get("api/v3/bookmarks_lists").getJSONArray("lists")
        // Order matters: the new list must follow the existing one.
        assertEquals(listOf("Morgenroutine", "Abendruhe"), (0 until lists.length()).map { lists.getJSONObject(it).getString("title") })
    }

    /** Job 40: a list shows its videos; a blank rename is refused, a rename and the delete reach the backend. */
    @Test
    fun job40_userListDetails() {
        val main = startAnna()
        drawer(main, R.id.nav_user_lists)
        waitFor(main) { "Morgenroutine" in AppTestSupport.texts(main.window.decorView) }
        click(main.window.decorView, "Morgenroutine")
        waitFor(main) { "Yin für den Rücken" in AppTestSupport.texts(main.window.decorView) }
        // Fires the toolbar's edit item, which opens the dialog of list actions.
        shadowOf(main).clickMenuItem(R.id.edit_list)
        AppTestSupport.idle(500)
        click(ShadowDialog.getLatestDialog().window!!.decorView, main.getString(R.string.text_user_lists_bottom_dialog_rename_list))
        AppTestSupport.idle(500)
        val rename = ShadowDialog.getLatestDialog()
        rename.findViewById<EditText>(R.id.et_input).setText("")
        rename.findViewById<View>(R.id.button).performClick()
        assertEquals(main.getString(R.string.text_warning_empty_input), rename.findViewById<TextInputLayout>(R.id.til_input).error)
        rename.findViewById<EditText>(R.id.et_input).setText("Morgens")
        rename.findViewById<View>(R.id.button).performClick()
        waitFor(main) { !rename.isShowing }
        // Index 0 is Anna's only list, as the zero count after the delete confirms.
        assertEquals("Morgens", get("api/v3/bookmarks_lists").getJSONArray("lists").getJSONObject(0).getString("title"))

        shadowOf(main).clickMenuItem(R.id.edit_list)
        AppTestSupport.idle(500)
        click(ShadowDialog.getLatestDialog().window!!.decorView, main.getString(R.string.text_user_lists_bottom_dialog_delete_list))
        AppTestSupport.idle(500)
        // Confirms the delete in the confirmation dialog the action opened.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_positive).performClick()
        waitFor(main) { shown(main) is UserListsFragment }
        assertEquals(0, get("api/v3/bookmarks_lists").getJSONArray("lists").length())
    }

    /** Job 41: My AlveNor shows the (German-only) profile button, the video rows with the backend's counts and the program rows. */
    @Test
    fun job41_myAlveNorHub() {
        val main = openMyAlveNor()
        val texts = AppTestSupport.texts(main.window.decorView)
        assertTrue(texts.containsAll(listOf("My yoga profile", "My lists", "1 list", "Suggested for you", "6 videos",
            "Current programs", "Completed programs")))
        // Adapter counts include rows not on screen, so these stay independent of the screen size.
        assertEquals(4, main.findViewById<RecyclerView>(R.id.recyclerViewVideos).adapter!!.itemCount)
        assertEquals(2, main.findViewById<RecyclerView>(R.id.recyclerViewPrograms).adapter!!.itemCount)
    }

    /** Job 42: "Suggested for you" lists the backend's proposed videos from the catalogue. */
    @Test
    fun job42_myVideosLists() {
        val main = openMyAlveNor()
        click(main.window.decorView, "Suggested for you")
        waitFor(main) { shown(main) is MyVideosListFragment && "Kraftvoller Vinyasa" in AppTestSupport.texts(main.window.decorView) }
        // The expected count comes from the backend's proposed ids, not a fixed number.
        val proposed = get("api/v3/user/videos").getJSONObject("proposed_videos").getJSONArray("ids").length()
        assertEquals(proposed, recyclerIn(shown(main)!!.requireView()).adapter!!.itemCount)
        assertTrue(AppTestSupport.texts(main.window.decorView).containsAll(listOf("Abendentspannung", "Vinyasa am Mittag")))
        // the videos' resync (as after a list change) refills the list instead of adding its videos again
        SetupServerDeliveredVideosCommand().execute()
        AppTestSupport.idle(2000)
        assertEquals(proposed, recyclerIn(shown(main)!!.requireView()).adapter!!.itemCount)
    }

    /** Job 43: the yoga profile shows the personal data and each answered question with its answers. */
    @Test
    fun job43_myYogaProfile() {
        val main = openYogaProfile()
        assertTrue(AppTestSupport.texts(main.window.decorView).containsAll(listOf("Anna Berger", "anna@example.com", "1988-04-12",
            "Deine Erfahrung", "Ein wenig", "Dein Stil", "Spirituell")))
    }

    /** Job 44: editing one answer opens its question alone; the new answer is saved to the backend and the screen closes. */
    @Test
    fun job44_editYogaProfileQuestionnaire() {
        val main = openYogaProfile()
        // Row 0 is the first question, the one read back at index 0 of questions below.
        main.findViewById<RecyclerView>(R.id.rv_yoga_profile).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_qa_edit).performClick()
        // follow waits up to 15 for the newly started activity that matches and already shows the
        // answer "Viel".
        val qa = AppTestSupport.follow(main, 15) { it is QAYogaProfileActivity && find(it.window.decorView, "Viel") != null }
        waitFor(qa) { find(qa.window.decorView, "Viel") != null }
        assertTrue("Dein Stil" !in AppTestSupport.texts(qa.window.decorView))
        click(qa.window.decorView, "Viel")
        AppTestSupport.idle(500)
        qa.findViewById<View>(R.id.btn_next).performClick()
        // The activity finishing is taken as the sign that the answer was sent.
        waitFor(qa) { qa.isFinishing }
        val experience = get("api/v3/user_profile").getJSONArray("questions").getJSONObject(0).getJSONArray("answers")
        // Only the answer marked selected counts; it must be "Viel" alone.
        assertEquals(listOf("Viel"), (0 until experience.length()).map { experience.getJSONObject(it) }.filter { it.optBoolean("selected") }.map { it.getString("label") })
    }

    // ---- helpers ----

    private val session get() = KoinJavaComponent.get<ISessionModel>(ISessionModel::class.java)

    /**
     * Waits up to 40 for MainActivity with the greeting. The assertion makes the later
     * FragmentActivity casts in shown safe to rely on.
     */
    private fun startAnna(): Activity = AppTestSupport.startApp("anna@example.com", "anna-pass-1", 40) {
        it is MainActivity && "Hello Anna!" in AppTestSupport.texts(it.window.decorView)
    }.also { assertTrue(it is MainActivity) }

    private fun openMyAlveNor(): Activity = startAnna().also { main ->
        drawer(main, R.id.nav_my_alvenor)
        // "Completed programs" marks the hub as loaded, since it is among the last rows.
        waitFor(main) { "Completed programs" in AppTestSupport.texts(main.window.decorView) }
    }

    private fun openYogaProfile(): Activity = openMyAlveNor().also { main ->
        AppTestSupport.idle(500)
        main.findViewById<View>(R.id.btn_profile).performClick()
        // Waiting for row 1 ensures more than the first question is laid out before the tests read
        // texts or click row 0.
        waitFor(main) { main.findViewById<RecyclerView>(R.id.rv_yoga_profile)?.findViewHolderForAdapterPosition(1) != null }
    }

    /**
     * Depth-first search that returns the view itself if it is a RecyclerView, otherwise the first
     * one found among its children. runCatching turns a subtree without one into null. With none
     * anywhere, firstNotNullOf throws at the top level.
     */
    private fun recyclerIn(view: View): RecyclerView =
        view as? RecyclerView ?: (0 until (view as ViewGroup).childCount).firstNotNullOf { i ->
            (view.getChildAt(i) as? ViewGroup ?: view.getChildAt(i) as? RecyclerView)?.let { runCatching { recyclerIn(it) }.getOrNull() }
        }

    private fun drawer(main: Activity, item: Int) {
        // Acts as if the drawer item were tapped; the idle lets the fragment transaction run.
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(item, 0)
        AppTestSupport.idle(500)
    }

    /**
     * Takes the last visible fragment in the manager's list as the shown screen, or null if none
     * is visible.
     */
    private fun shown(main: Activity): Fragment? =
        (main as FragmentActivity).supportFragmentManager.fragments.lastOrNull { it.isVisible }

    /** The view with [id] in the nearest ancestor of [view] that holds one. */
    private fun rowOf(view: View, id: Int): View {
        // Starts from the parent, not the view. With no matching ancestor, the climb ends in a
        // cast failure at the root.
        var parent = view.parent as View
        while (parent.findViewById<View>(id) == null) parent = parent.parent as View
        return parent.findViewById(id)
    }

    /** A GET of the backend with the app's current access token. */
    private fun get(path: String): JSONObject {
        val connection = URL("${backend.baseUrl()}/$path").openConnection() as HttpURLConnection
        // The token is read at call time, so the call must come after login, and the !! fails
        // without authentication data.
        connection.setRequestProperty("Authorization", "Bearer " + session.authenticationData!!.accessToken)
        // Reads and parses the whole body. For an error status, HttpURLConnection's inputStream
        // throws instead of returning the body.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /**
     * getInt throws if an element is not an integer.
     */
    private fun ints(json: JSONObject, key: String): List<Int> =
        json.getJSONArray(key).let { array -> (0 until array.length()).map { array.getInt(it) } }
}
