package de.alvenor.videoapp.home.dialogs

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import de.alvenor.videoapp.global.dialogs.AFullscreenDialogFragment
import de.alvenor.videoapp.home.models.AFirestoreNewsModel

/**
 * Base for full-screen news pagers. Subclasses supply the pager, tabs and model. It restores the
 * last visited page and enables only the tabs of pages already seen.
 */
abstract class ANewsViewDialogFragment : AFullscreenDialogFragment(), ViewPager.OnPageChangeListener {

    abstract val viewPager: ViewPager
    abstract val tabLayout: TabLayout
    abstract val model: AFirestoreNewsModel

    /*
     *   LC-Methods
     ***************************************************************************************/
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs on every create, including recreation, so the news counts as seen as soon as the
        // dialog is created.
        super.onCreate(savedInstanceState)

        // mark news as seen
        model.markAsSeen()
    }

    /**
     * Subclasses must set the adapter and tabs before calling this, because the posted restore
     * reads the pager after layout. The isAdded check skips the restore if the dialog was
     * dismissed first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // add on page change listener
        viewPager.addOnPageChangeListener(this)

        // post current page updating to after layout
        view.post {
            // don't update when not added anymore
            if (!this.isAdded) return@post
            // setup current page
            this.updateCurrentPage()
        }
    }


    /*
     *   IVH-Methods
     ***************************************************************************************/
    override fun onPageScrollStateChanged(state: Int) {
        // we dont need state changes while scrolling
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // don't need scroll position while view pager is beeing dragged
    }

    /**
     * Also called directly from updateCurrentPage. ViewPager fires no callback when setCurrentItem
     * keeps the same item, so without that call the first page would not be recorded.
     */
    override fun onPageSelected(index: Int) {
        // save last visited page to model
        if (model.lastVisitedIndex == null || index != model.lastVisitedIndex) {
            model.lastVisitedIndex = index
        }
        // enable tabs for seen indexes
        this.updateSeenPages()
    }


    /*
     *   Methods
     ***************************************************************************************/
    private fun updateCurrentPage() {
        // setup current page
        if (model.lastVisitedIndex != null) {
            // Jumps to the saved page without animation; ViewPager clamps an index beyond the
            // adapter count.
            viewPager.setCurrentItem(model.lastVisitedIndex!!, false)
        } else {
            viewPager.setCurrentItem(0)
        }
        // seen / unseen
        this.onPageSelected(viewPager.currentItem)
    }

    /**
     * enables tabs for seen pages
     */
    private fun updateSeenPages() {
        (tabLayout.getChildAt(0) as ViewGroup).apply {
            // Assumes the TabLayout's first child is the strip holding one view per tab. Tab i is
            // enabled only if i is in seenIndexes.
            for (i in 0 until childCount) {
                getChildAt(i).isEnabled = model.seenIndexes.contains(i)
            }
        }
    }
}
