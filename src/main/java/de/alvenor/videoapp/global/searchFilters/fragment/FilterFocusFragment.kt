/*
 * Shows filter-focus chips in two top-level chip groups and three child groups inside an
 * expandable section, built from the view model's filterFocuses and marked from its
 * appliedFilterFocuses. initViews runs in full once from onViewCreated to wire the text switcher,
 * the expandable layout and its toggle. It runs again in refresh mode for each
 * OnFilterOrSearchUpdatedEvent received between onResume and onPause. Chip check changes, stopping
 * and detaching are all reported to the callback, tagged with TAG.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.google.android.material.chip.ChipGroup
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchUpdatedEvent
import de.alvenor.videoapp.global.searchFilters.views.ExpandableLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel

class FilterFocusFragment : ABaseFragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * Assigned only in newInstance; every use is a safe call, so without it chip changes and
     * lifecycle reports are silently dropped.
     */
    private var callback: FilterScreenCallback? = null

    /**
     * Read only by the expansion listener to switch the button's shadow; while it is null that
     * listener does nothing.
     */
    var submitButton: Button? = null

    /**
     * Resolved lazily by Koin; both the focus list and the set of applied focus ids are read from
     * it on every pass of initViews.
     */
    private val filterAndSearchViewModel: FilterAndSearchViewModel by viewModel()


    companion object {
        // Passed to the callback so it can tell which filter screen a value change or stop came
        // from.
        const val TAG: String = "FilterFocusFragment"
        fun newInstance(callback: FilterScreenCallback) = FilterFocusFragment().apply {
            this.callback = callback
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_filter_focus, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Full pass, since initializeMode defaults to true; this is the only place listeners and
        // animations are set up.
        initViews()

    }


    override fun onResume() {
        super.onResume()
        // The check is needed because EventBus throws when the same subscriber is registered
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Events posted while paused are not delivered here, and onResume does not call initViews,
        // so chips only change when the next event arrives.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }


    /**
     * MAIN thread mode is required because the handler reads and changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFilterVideosModelEvent(event: OnFilterOrSearchUpdatedEvent) {
        // Refresh pass: listeners are not added again, and only chips, titles and the automatic
        // expansion are synced.
        initViews(false)
    }


    /**
     * With initializeMode true it wires the expandable section and then fills the chips; with
     * false it only fills them. Chips are found by id and reused, so repeated calls do not
     * duplicate them.
     */
    private fun initViews(initializeMode: Boolean = true) {

        if (initializeMode) {


            // The switcher starts on the "more options" text with top-entering animations,
            // matching the collapsed layout below.
            val textSwitcher = requireView().findViewById<TextSwitcher>(R.id.tv_expanding_text_switcher)
            textSwitcher.setInAnimation(textSwitcher.context, R.anim.enter_from_top)
            textSwitcher.setOutAnimation(textSwitcher.context, R.anim.exit_to_bottom)
            textSwitcher.setText(getString(R.string.text_more_options))

            requireView().findViewById<ExpandableLayout>(R.id.expandable_layout).apply {
                interpolator = FastOutSlowInInterpolator()
                // The section starts collapsed, so the arrow rotation of 0 and the "more options"
                // text agree with it.
                collapse(false)
                setOnExpansionUpdateListener(object : ExpandableLayout.OnExpansionUpdateListener {
                    override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
                        // States other than 0 and 3 leave the shadow unchanged.
                        submitButton?.let {
                            // Shadow is hidden in state 0 and shown in state 3, other states leave it unchanged
                            when (state) {
                                0 -> FilterMainFragment.setButtonShadowVisibility(it, false)
                                3 -> FilterMainFragment.setButtonShadowVisibility(it, true)
                            }
                        }
                    }
                })
            }

            // One handler toggles the section. Arrow rotation 180 marks it as expanded and 0 as
            // collapsed, and the text switches between more and less options.
            requireView().findViewById<LinearLayout>(R.id.expanding_controller_container).setOnClickListener {

                // The layout is looked up again on each click rather than captured, so it always
                // reflects the current view.
                if (!requireView().findViewById<ExpandableLayout>(R.id.expandable_layout).isExpanded) {

                    requireView().findViewById<ImageView>(R.id.iv_arrow).rotation = 180f
                    requireView().findViewById<ExpandableLayout>(R.id.expandable_layout).expand()

                    requireView().findViewById<TextSwitcher>(R.id.tv_expanding_text_switcher).apply {
                        // setText runs before the animations are swapped, so this change still
                        // uses the previous pair and the new pair only takes effect on the next
                        // toggle.
                        setText(getString(R.string.text_less_options))
                        setInAnimation(context, R.anim.enter_from_bottom)
                        setOutAnimation(context, R.anim.exit_to_top)
                    }

                } else {

                    requireView().findViewById<ImageView>(R.id.iv_arrow).rotation = 0f
                    requireView().findViewById<ExpandableLayout>(R.id.expandable_layout).collapse()

                    requireView().findViewById<TextSwitcher>(R.id.tv_expanding_text_switcher).apply {
                        // The same order applies here: collapsing animates with the bottom/top
                        // pair set during the last expansion.
                        setText(getString(R.string.text_more_options))
                        setInAnimation(context, R.anim.enter_from_top)
                        setOutAnimation(context, R.anim.exit_to_bottom)
                    }

                }

            }

        }

        // ##
        // ##  POPULATE CHIP GROUPS
        // ##

        val filterFocuses = filterAndSearchViewModel.filterFocuses

        // Top-level focuses (parent_id null) with id 3 or 5 form the first parent group.
        val selectedFilterFocuses1 = filterFocuses.filter { it.parent_id == null && (it.id == 3 || it.id == 5) }

        // Top-level focuses 53, 79 and 69 form the second parent group; their children fill the
        // three child groups below.
        val selectedFilterFocuses2 =
            filterFocuses.filter { it.parent_id == null && (it.id == 53 || it.id == 79 || it.id == 69) }

        // Each child group holds the direct children of one parent: 53 for group 1, 79 for group 2
        // and 69 for group 3.
        val selectedFilterFocuses21 = filterFocuses.filter { it.parent_id == 53 }
        val selectedFilterFocuses22 = filterFocuses.filter { it.parent_id == 79 }
        val selectedFilterFocuses23 = filterFocuses.filter { it.parent_id == 69 }


        // CLEAR CHIPGROUPS if no focus is selected

        if (filterAndSearchViewModel.appliedFilterFocuses.isEmpty()) {
            // Remove all chips if nothing is selected

            requireView().findViewById<ChipGroup>(R.id.chip_group_focus_parent_1).removeAllViews()
            // Clearing every group makes the loops below inflate fresh chips, so no selection
            // state survives from the previous pass.
            requireView().findViewById<ChipGroup>(R.id.chip_group_focus_parent_2).removeAllViews()
            requireView().findViewById<ChipGroup>(R.id.chip_group_focus_child_1).removeAllViews()
            requireView().findViewById<ChipGroup>(R.id.chip_group_focus_child_2).removeAllViews()
            requireView().findViewById<ChipGroup>(R.id.chip_group_focus_child_3).removeAllViews()

        } else {

            // The section is expanded automatically but never collapsed automatically. For
            // example, if a child of 79 is applied while collapsed, it opens and the arrow turns
            // to 180.
            if (!requireView().findViewById<ExpandableLayout>(R.id.expandable_layout).isExpanded) {

                // If one of the subcategories is selected => expand manually
                val selectedChildIds = (selectedFilterFocuses21 + selectedFilterFocuses22 + selectedFilterFocuses23)
                    .map { it -> it.id }

                // Only child ids trigger this; applied parent ids such as 3 or 53 leave the
                // section as it is.
                if (filterAndSearchViewModel.appliedFilterFocuses.any { it in selectedChildIds }) {
                    requireView().findViewById<ExpandableLayout>(R.id.expandable_layout).expand(false)
                    requireView().findViewById<ImageView>(R.id.iv_arrow).rotation = 180f
                }
            }

        }


        // ###
        // ##### Fill ChipGroups
        // ###

        for (filterItem in selectedFilterFocuses1) {
            val filterItemIsSelected = filterAndSearchViewModel.appliedFilterFocuses.contains(filterItem.id)
            // The lookup only finds a chip whose view id equals the focus id, the same match
            // onCheckedChanged uses to map a chip back to its focus.
            var view: View? =
                requireView().findViewById<ChipGroup>(R.id.chip_group_focus_parent_1).findViewById(filterItem.id)
            if (view == null) {
                view = FilterMainFragment.createChipView(
                    layoutInflater,
                    filterItem,
                    filterItemIsSelected,
                    filterItem.disabled,
                    this@FilterFocusFragment
                )
            } else {
                // A reused chip is updated through isEnabled and isSelected; neither of these
                // triggers onCheckedChanged.
                view.isEnabled = !filterItem.disabled
                view.isSelected = filterItemIsSelected
            }
            // Removing and then adding moves the chip to the end, so after the loop the chips
            // follow the list order; removing a freshly created chip that is not yet a child does
            // nothing.
            requireView().findViewById<ChipGroup>(R.id.chip_group_focus_parent_1).removeView(view)
            requireView().findViewById<ChipGroup>(R.id.chip_group_focus_parent_1).addView(view)
        }

        for (filterItem in selectedFilterFocuses2) {
            val filterItemIsSelected = filterAndSearchViewModel.appliedFilterFocuses.contains(filterItem.id)
            var view: View? =
                requireView().findViewById<ChipGroup>(R.id.chip_group_focus_parent_2).findViewById(filterItem.id)
            if (view == null) {
                view = FilterMainFragment.createChipView(
                    layoutInflater,
                    filterItem,
                    filterItemIsSelected,
                    filterItem.disabled,
                    this@FilterFocusFragment
                )
            } else {
                view.isEnabled = !filterItem.disabled
                view.isSelected = filterItemIsSelected
            }
            // The same reorder for parent group 2.
            requireView().findViewById<ChipGroup>(R.id.chip_group_focus_parent_2).removeView(view)
            requireView().findViewById<ChipGroup>(R.id.chip_group_focus_parent_2).addView(view)
        }


        // #####
        // ##### SUBGROUP I
        // #####


        for (filterItem in selectedFilterFocuses21) {
            val filterItemIsSelected = filterAndSearchViewModel.appliedFilterFocuses.contains(filterItem.id)
            var view: View? =
                requireView().findViewById<ChipGroup>(R.id.chip_group_focus_child_1).findViewById(filterItem.id)
            if (view == null) {
                view = FilterMainFragment.createChipView(
                    layoutInflater,
                    filterItem,
                    filterItemIsSelected,
                    filterItem.disabled,
                    this@FilterFocusFragment
                )
            } else {
                view.isEnabled = !filterItem.disabled
                view.isSelected = filterItemIsSelected
            }

            // Chips for children of 53 are created or updated the same way as the parent chips.
            requireView().findViewById<ChipGroup>(R.id.chip_group_focus_child_1).removeView(view)
            requireView().findViewById<ChipGroup>(R.id.chip_group_focus_child_1).addView(view)

        }

        // The title is hidden when focus 53 has no children in the list, so an empty group shows
        // no heading.
        requireView().findViewById<TextView>(R.id.tv_group_child_1_title).visibility =
            if (selectedFilterFocuses21.isEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }


        // #####
        // ##### SUBGROUP II
        // #####


        for (filterItem in selectedFilterFocuses22) {
            val filterItemIsSelected = filterAndSearchViewModel.appliedFilterFocuses.contains(filterItem.id)
            var view: View? =
                requireView().findViewById<ChipGroup>(R.id.chip_group_focus_child_2).findViewById(filterItem.id)
            if (view == null) {
                view = FilterMainFragment.createChipView(
                    layoutInflater,
                    filterItem,
                    filterItemIsSelected,
                    filterItem.disabled,
                    this@FilterFocusFragment
                )
            } else {
                view.isEnabled = !filterItem.disabled
                view.isSelected = filterItemIsSelected
            }

            requireView().findViewById<ChipGroup>(R.id.chip_group_focus_child_2).removeView(view)
            requireView().findViewById<ChipGroup>(R.id.chip_group_focus_child_2).addView(view)
        }

        // The same rule applies to the children of 79.
        requireView().findViewById<TextView>(R.id.tv_group_child_2_title).visibility =
            if (selectedFilterFocuses22.isEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }

        // #####
        // ##### SUBGROUP III
        // #####

        for (filterItem in selectedFilterFocuses23) {
            val filterItemIsSelected = filterAndSearchViewModel.appliedFilterFocuses.contains(filterItem.id)
            var view: View? =
                requireView().findViewById<ChipGroup>(R.id.chip_group_focus_child_3).findViewById(filterItem.id)
            if (view == null) {
                view = FilterMainFragment.createChipView(
                    layoutInflater,
                    filterItem,
                    filterItemIsSelected,
                    filterItem.disabled,
                    this@FilterFocusFragment
                )
            } else {
                view.isEnabled = !filterItem.disabled
                view.isSelected = filterItemIsSelected
            }

            // Chips for the children of 69 are kept in list order as above.
            requireView().findViewById<ChipGroup>(R.id.chip_group_focus_child_3).removeView(view)
            requireView().findViewById<ChipGroup>(R.id.chip_group_focus_child_3).addView(view)

        }


        // The title is hidden when 69 has no children.
        requireView().findViewById<TextView>(R.id.tv_group_child_3_title).visibility =
            if (selectedFilterFocuses23.isEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }

    }


    /**
     * Registered as the listener of every chip that createChipView builds here. The focus is found
     * by matching the chip's view id; if none matches, or chipView is null, the change is not
     * reported.
     */
    override fun onCheckedChanged(chipView: CompoundButton?, isChecked: Boolean) {

        // Perform haptic feedback
        chipView?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

        // Then notify the callback
        val filterItem = filterAndSearchViewModel.filterFocuses.firstOrNull { it.id == chipView?.id }
        if (filterItem != null) {
            // The flag passed is the negation of isChecked, so a chip becoming checked reports
            // false.
            callback?.onFilterValueChanged(TAG, filterItem, !isChecked)
        }

    }


    override fun onStop() {
        // Reported before super.onStop, while the fragment is still in the started state.
        callback?.onFilterScreenStop(TAG)
        super.onStop()
    }

    override fun onDetach() {
        // On every detach this asks the callback to replace the screen with
        // "FilterOptionsFragment", passing true.
        callback?.onReplaceFilterScreenRequested("FilterOptionsFragment", true)
        super.onDetach()
    }

}
