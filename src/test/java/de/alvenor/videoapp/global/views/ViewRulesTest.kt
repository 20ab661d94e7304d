/*
 * Checks view helpers by running them in Robolectric: a list decoration's offsets, the drag
 * callback's reports, the expandable layout's end states, custom views inflated from layouts,
 * data-bound visibility rules and the menu icon's state for a slide offset. laidOutList builds a
 * RecyclerView with three fixed cells, then measures and lays it out so that every cell is bound
 * and decorated before any assertion. Inflation uses a ContextThemeWrapper with the app theme so
 * that layouts can resolve theme attributes. Each test builds its own views from the shared
 * application context.
 */
package de.alvenor.videoapp.global.views

import android.content.Context
import android.graphics.Color
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.R
import de.alvenor.videoapp.databinding.FragmentProgramDetailBinding
import de.alvenor.videoapp.databinding.RowItemSingleAnswerBinding
import de.alvenor.videoapp.global.decorations.HorizontalListDecoration
import de.alvenor.videoapp.global.searchFilters.views.CircularImageView
import de.alvenor.videoapp.global.searchFilters.views.ExpandableLayout
import de.alvenor.videoapp.global.searchFilters.views.materialMenu.MaterialMenuDrawable
import de.alvenor.videoapp.global.searchFilters.views.materialMenu.MaterialMenuDrawable.AnimationState
import de.alvenor.videoapp.global.searchFilters.views.materialMenu.MaterialMenuDrawable.IconState
import de.alvenor.videoapp.userLists.views.helpers.ItemTouchHelperAdapterListener
import de.alvenor.videoapp.userLists.views.helpers.ItemTouchHelperCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewRulesTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * The decoration is optional so that the drag test can use a plain list.
     */
    private fun laidOutList(orientation: Int, decoration: RecyclerView.ItemDecoration? = null) =
        RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context, orientation, false)
            decoration?.let { addItemDecoration(it) }
            // Three items with an empty bind: the tests need positions and holders, not content.
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(parent.context).apply { layoutParams = RecyclerView.LayoutParams(100, 100) }) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
                override fun getItemCount() = 3
            }
            // The list is never attached to a window, so measure and layout must be called by
            // hand. Without them findViewHolderForAdapterPosition finds no holders.
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 1000)
        }

    @Test
    fun horizontalListStartsAndEndsWithTheGapItKeepsBetweenCells() {
        // The gap is read from the resource, so the test follows any change to its value.
        val space = context.resources.getDimensionPixelSize(R.dimen.horizontal_list_item_space)
        val list = laidOutList(RecyclerView.HORIZONTAL, HorizontalListDecoration(context))
        val lm = list.layoutManager!!
        // The !! fails the test if a cell was not laid out.
        val (first, middle, last) = (0..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView }

        // Each cell gets the gap on its left, and only the last also gets it on its right, so the
        // list starts and ends with the same gap it keeps between cells.
        assertEquals(listOf(space, 0), listOf(lm.getLeftDecorationWidth(first), lm.getRightDecorationWidth(first)))
        assertEquals(listOf(space, 0), listOf(lm.getLeftDecorationWidth(middle), lm.getRightDecorationWidth(middle)))
        assertEquals(listOf(space, space), listOf(lm.getLeftDecorationWidth(last), lm.getRightDecorationWidth(last)))
    }

    @Test
    fun dragReportsStartAndDropWithBothPositions() {
        // Records each onItemMove call as (dropped, from, to).
        val moves = mutableListOf<Triple<Boolean, Int, Int>>()
        val callback = ItemTouchHelperCallback(object : ItemTouchHelperAdapterListener {
            override fun onItemMove(isDraggedItemDropped: Boolean, fromPosition: Int, toPosition: Int): Boolean {
                moves += Triple(isDraggedItemDropped, fromPosition, toPosition)
                return true
            }
        })
        val list = laidOutList(RecyclerView.VERTICAL)
        val held = list.findViewHolderForAdapterPosition(0)!!

        // Selecting a holder for drag reports the start: not dropped, from 0, with -1 as the
        // target.
        callback.onSelectedChanged(held, ItemTouchHelper.ACTION_STATE_DRAG)
        // After the move the held row's adapter position is 2. clearView reports the drop with
        // that position and the 0 recorded when the drag began.
        list.adapter!!.notifyItemMoved(0, 2)
        callback.clearView(list, held)

        assertEquals(listOf(Triple(false, 0, -1), Triple(true, 0, 2)), moves)
    }

    @Test
    fun expandableLayoutReportsItsEndStates() {
        // Collects the state passed with each expansion update.
        val states = mutableListOf<Int>()
        // A 100 by 100 child gives the layout content to expand and collapse.
        val layout = ExpandableLayout(context).apply { addView(FrameLayout(context), 100, 100) }
        layout.setOnExpansionUpdateListener(object : ExpandableLayout.OnExpansionUpdateListener {
            override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
                states += state
            }
        })

        // Without animation the layout jumps straight to collapsed and hides itself with GONE.
        layout.collapse(false)
        assertFalse(layout.isExpanded)
        assertEquals(View.GONE, layout.visibility)
        layout.expand(false)

        // Exactly two reports, one per end state; the unanimated changes produce no intermediate
        // states.
        assertEquals(listOf(ExpandableLayout.COLLAPSED, ExpandableLayout.EXPANDED), states)
        assertEquals(View.VISIBLE, layout.visibility)
    }

    @Test
    fun layoutsInflateTheirCustomViews() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(context, R.style.Theme_AlveNor))
        // Inflates into a throwaway FrameLayout without attaching, so the layout params resolve,
        // then checks the class of the view with the given id.
        fun <T : View> inflated(layout: Int, id: Int, type: Class<T>) =
            assertTrue(type.isInstance(inflater.inflate(layout, FrameLayout(context), false).findViewById(id)))

        inflated(R.layout.layout_filter_focus, R.id.expandable_layout, ExpandableLayout::class.java)
        inflated(R.layout.layout_teacher_item, R.id.civ_profile_image, CircularImageView::class.java)
        inflated(R.layout.item_booksmarks_list_bottom_sheet, R.id.itemImageView, CircularImageView::class.java)
    }

    /** DataBindingUtil finds the app's binding by the layout's tag; a future program swaps the join buttons. */
    @Test
    fun bindingsBindTheirLayouts() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(context, R.style.Theme_AlveNor))
        val row = DataBindingUtil.inflate<RowItemSingleAnswerBinding>(inflater, R.layout.row_item_single_answer, null, false)
        // Checks in one assertion that the generated field maps to the right id and that the
        // binding's root is its rootLayout field.
        assertTrue(row.tvTitle.id == R.id.tv_title && row.root === row.rootLayout)

        val detail = DataBindingUtil.inflate<FragmentProgramDetailBinding>(inflater, R.layout.fragment_program_detail, null, false)
        // Setting the variables only schedules the binding. executePendingBindings applies it
        // synchronously, so visibility can be read straight away.
        detail.setIsFuture(true)
        detail.setIsFutureUserProgram(false)
        detail.executePendingBindings()
        // For a future program the user has not joined, only the join-future button is visible of
        // the three.
        assertEquals(View.GONE, detail.joinButton.visibility)
        assertEquals(View.VISIBLE, detail.joinFutureProgramButton.visibility)
        assertEquals(View.GONE, detail.meineProgramButton.visibility)
        // Once the user has joined the future program, the join-future button hides and the
        // unsubscribe button shows.
        detail.setIsFutureUserProgram(true)
        detail.executePendingBindings()
        assertEquals(View.GONE, detail.joinFutureProgramButton.visibility)
        assertEquals(View.VISIBLE, detail.futureProgramAbmeldenButton.visibility)
    }

    @Test
    fun menuIconFollowsTheDrawerSlide() {
        val drawable = MaterialMenuDrawable(context, Color.WHITE, MaterialMenuDrawable.Stroke.valueOf(0), 1, 800)

        // Within BURGER_ARROW the offsets run here from 1 (arrow) to 2 (burger). The tested values
        // 1.8 and 1.2 resolve to the nearer end.
        assertEquals(IconState.BURGER, drawable.setTransformationOffset(AnimationState.BURGER_ARROW, 2f))
        assertEquals(IconState.ARROW, drawable.setTransformationOffset(AnimationState.BURGER_ARROW, 1f))
        assertEquals(IconState.BURGER, drawable.setTransformationOffset(AnimationState.BURGER_ARROW, 1.8f))
        // The return value is ignored here. The same state is also stored in iconState.
        drawable.setTransformationOffset(AnimationState.BURGER_ARROW, 1.2f)
        assertEquals(IconState.ARROW, drawable.iconState)
    }
}
