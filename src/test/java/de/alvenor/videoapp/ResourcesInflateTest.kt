/*
 * Inflates each layout in src/main/res/layout under the app theme and checks its declared ids
 * against the view classes their tags name. Tags containing a dot are taken as class names; a
 * layout with any class that will not load is skipped and reported. Ids are read from the XML with
 * a regular expression and looked up in the inflated tree. A second test loads two fonts and two
 * Lottie raw files.
 */
package de.alvenor.videoapp

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat
import com.airbnb.lottie.LottieCompositionFactory
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Every layout whose view classes are in the build inflates in the app theme, and each id it
 * declares is found with the view type its tag names (the ids and types the code looks up).
 * Layouts naming a class that is not in the build yet are skipped and listed.
 */
@RunWith(RobolectricTestRunner::class)
class ResourcesInflateTest {

    /**
     * The theme lets the attributes that layouts take from it resolve during inflation.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AlveNor)

    /**
     * A plain tag is tried in android.widget, android.view and android.webkit in turn, e.g.
     * "ImageView" becomes android.widget.ImageView; null when no candidate loads.
     */
    private fun viewClass(tag: String): Class<*>? =
        (if ('.' in tag) listOf(tag) else listOf("android.widget.$tag", "android.view.$tag", "android.webkit.$tag"))
            .firstNotNullOfOrNull { runCatching { Class.forName(it) }.getOrNull() }

    @Test
    fun layoutsInflateWithTheirIdsAndTypes() {
        val inflater = LayoutInflater.from(context)
        val skipped = mutableListOf<String>()
        // The path is relative, so the test must run with the module directory as its working
        // directory.
        val layouts = File("src/main/res/layout").listFiles()!!.sortedBy { it.name }
        for (file in layouts) {
            val xml = file.readText()
            // Matches dotted names that start lowercase, e.g.
            // "androidx.recyclerview.widget.RecyclerView", and not "<merge" or "<TextView".
            val custom = Regex("<([a-z]\\w*(\\.\\w+)+)").findAll(xml).map { it.groupValues[1] }.toSet()
            val missing = custom.filter { viewClass(it) == null }
            if (missing.isNotEmpty()) {
                skipped += "${file.nameWithoutExtension} (${missing.joinToString { it.substringAfterLast('.') }})"
                continue
            }
            val layoutId = context.resources.getIdentifier(file.nameWithoutExtension, "layout", context.packageName)
            // A FrameLayout parent, not attached, gives the root layout params.
            val root = inflater.inflate(layoutId, FrameLayout(context), false)
            // Only ids declared with @+id on the same tag are checked, e.g. "<Button
            // android:id=\"@+id/registerButton\"" gives Button and registerButton.
            Regex("<([\\w.]+)\\s[^>]*?android:id=\"@\\+id/(\\w+)\"").findAll(xml).forEach { match ->
                val (tag, idName) = match.destructured
                val id = context.resources.getIdentifier(idName, "id", context.packageName)
                val view = root.findViewById<android.view.View>(id)
                assertNotNull("${file.name}: $idName", view)
                // For an include, only the presence of the view with that id is checked.
                if (tag != "include") {
                    val type = viewClass(tag)!!
                    // isInstance accepts subclasses, so a TextView tag replaced by
                    // AppCompatTextView at inflation still passes.
                    assertTrue("${file.name}: $idName is ${view.javaClass.name}, not $tag", type.isInstance(view))
                }
            }
        }
        println("ResourcesInflateTest: ${layouts.size - skipped.size} of ${layouts.size} layouts inflated; skipped: $skipped")
    }

    @Test
    fun fontsAndLottieFilesLoad() {
        assertNotNull(ResourcesCompat.getFont(context, R.font.source_sans_pro_bold))
        assertNotNull(ResourcesCompat.getFont(context, R.font.source_sans_pro_semi_bold))
        // fromRawResSync returns a result whose value is null when the file cannot be parsed.
        assertNotNull(LottieCompositionFactory.fromRawResSync(context, R.raw.ye_lottie_loader).value)
        assertNotNull(LottieCompositionFactory.fromRawResSync(context, R.raw.ye_lottie_wave).value)
    }
}
