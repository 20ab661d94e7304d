/*
 * The snap helper calls findSnapView to pick an item once scrolling settles, then
 * calculateDistanceToFinalSnap to get how far to scroll it. Here the pick is the first visible
 * item or the one after it, and the distance brings the item's decorated start to the start
 * padding. Both methods share two OrientationHelper caches, each tied to one layout manager and
 * rebuilt when another one is passed.
 */
package de.telbenor.widget

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Snaps list items to the start of the list instead of its centre. At the end of the list, when
 * the last item is fully shown, nothing snaps.
 */
class StartSnapHelper : LinearSnapHelper() {

    /**
     * Replaced by the getters below whenever the cached helper belongs to a different layout
     * manager.
     */
    private var verticalHelper: OrientationHelper? = null
    private var horizontalHelper: OrientationHelper? = null

    /**
     * Only an axis the layout manager scrolls gets a distance; the other stays 0. Example: an item
     * starting at 40 px with 16 px start padding gives 24.
     */
    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val out = IntArray(2)
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager))
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager))
        }
        return out
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager !is LinearLayoutManager) {
            return super.findSnapView(layoutManager)
        }
        val helper = if (layoutManager.canScrollHorizontally()) getHorizontalHelper(layoutManager) else getVerticalHelper(layoutManager)
        val firstPosition = layoutManager.findFirstVisibleItemPosition()
        // Returning null means no snap: nothing is laid out, or the last item is completely
        // visible and the list rests at its end.
        if (firstPosition == RecyclerView.NO_POSITION ||
            layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) {
            return null
        }
        val firstView = layoutManager.findViewByPosition(firstPosition) ?: return null
        // The first item wins while at least half of it is visible, otherwise the next one.
        val visibleEnd = helper.getDecoratedEnd(firstView) - helper.startAfterPadding
        // Example: a 200 px item whose end lies 90 px past the start padding has 90 < 100 visible,
        // so the next item is picked; if that item is not laid out, null is returned.
        return if (visibleEnd >= helper.getDecoratedMeasurement(firstView) / 2) {
            firstView
        } else {
            layoutManager.findViewByPosition(firstPosition + 1)
        }
    }

    private fun distanceToStart(targetView: View, helper: OrientationHelper): Int =
        helper.getDecoratedStart(targetView) - helper.startAfterPadding

    private fun getVerticalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper =
        verticalHelper?.takeIf { it.layoutManager === layoutManager }
            ?: OrientationHelper.createVerticalHelper(layoutManager).also { verticalHelper = it }

    private fun getHorizontalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper =
        horizontalHelper?.takeIf { it.layoutManager === layoutManager }
            ?: OrientationHelper.createHorizontalHelper(layoutManager).also { horizontalHelper = it }
}
