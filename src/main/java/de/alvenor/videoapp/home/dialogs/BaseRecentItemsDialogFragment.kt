/*
 * Base for fullscreen dialogs that page through recent items in a ViewPager. On view creation it
 * listens to page changes and, once posted, jumps to the saved page index and reports it through
 * onPageSelected, which subclasses must override because the base version throws.
 */
package de.alvenor.videoapp.home.dialogs

import android.os.Bundle
import android.view.View

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import de.alvenor.videoapp.global.dialogs.AFullscreenDialogFragment

abstract class BaseRecentItemsDialogFragment : AFullscreenDialogFragment(), ViewPager.OnPageChangeListener {

    abstract fun updateSeenPages()

    abstract val viewPager: ViewPager
        get

    abstract val tabLayout: TabLayout
        get

    private var lastVisitedIndex = 0

    override fun onPageSelected(index: Int)
    {
        throw Error("onPageSelected(index) has not been implemented");
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewPager.addOnPageChangeListener(this)
        // Posting runs the restore after the subclass has set the adapter; without saved state the
        // index stays 0.
        viewPager.post {
            savedInstanceState?.apply {
                lastVisitedIndex = getInt(LAST_VISITED_ITEM_INDEX_KEY, 0)
            }
            updateCurrentPage()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt(LAST_VISITED_ITEM_INDEX_KEY, viewPager.currentItem)
    }

    private fun updateCurrentPage() {
        // onPageSelected is called directly so the first page is handled even when setCurrentItem
        // does not change the page.
        viewPager.setCurrentItem(lastVisitedIndex, false)
        onPageSelected(viewPager.currentItem)
    }

    companion object {
        const val LAST_VISITED_ITEM_INDEX_KEY = "lastVisitedIndex"
    }
}
