/*
 * Shows the filter styles held by the activity-scoped FilterAndSearchViewModel as chips in three
 * groups: popular enabled styles, all enabled styles, and disabled styles shown below a separator.
 * The chips are built or refreshed in initViews after the view is created, and again on each
 * OnFilterOrSearchUpdatedEvent received between onResume and onPause. A chip toggle becomes a
 * BaseFilterOptionResponse that is passed to the FilterScreenCallback, which is also told about
 * onStop and onDetach. The callback is set only in newInstance, so a fragment the system recreates
 * with the empty constructor has none, and every callback call is skipped.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.activityViewModels
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.searchFilters.data.dataModel.BaseFilterOptionResponse
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchUpdatedEvent
import de.alvenor.videoapp.programs.vos.FilterCategoryStyle
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FilterStyleFragment : ABaseFragment(), CompoundButton.OnCheckedChangeListener {
    private var callback: FilterScreenCallback? = null
    private val filterAndSearchViewModel: FilterAndSearchViewModel by activityViewModels()

    companion object {
        const val TAG = "FilterStyleFragment"

        fun newInstance(callback: FilterScreenCallback): FilterStyleFragment {
            val fragment = FilterStyleFragment()
            fragment.callback = callback
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_filter_style, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Registration follows resume and pause so that events refresh the chips only while the
        // fragment is in the foreground. The isRegistered check avoids the exception EventBus
        // throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFilterVideosModelEvent(event: OnFilterOrSearchUpdatedEvent) {
        // initViews calls requireView, which throws if there is no view, so it only runs while the
        // fragment is added.
        if (isAdded) {
            initViews()
        }
    }

    private fun initViews() {
        val popularChipGroup = requireView().findViewById<ChipGroup>(R.id.chip_group_styles_popular)
        val ordinaryChipGroup = requireView().findViewById<ChipGroup>(R.id.chip_group_styles_all)
        val disabledChipGroup = requireView().findViewById<ChipGroup>(R.id.chip_group_styles_disabled)
        val separator = requireView().findViewById<View>(R.id.separator_layout)

        // A popular style also appears in the all-styles group. Each group looks up chips only
        // among its own children, so each group gets its own chip instance for that style.
        val popularFilterStyles =
            filterAndSearchViewModel.filterStyles.filter { it.isPopular && !it.disabled }
                .sortedBy { it.popularIndex }
        updateChipGroup(
            popularChipGroup,
            popularFilterStyles
        )

        val ordinaryFilterStyles =
            filterAndSearchViewModel.filterStyles.filter { !it.disabled }.sortedBy { it.ordinaryIndex }
        updateChipGroup(
            ordinaryChipGroup,
            ordinaryFilterStyles
        )

        val disabledFilterStyles =
            filterAndSearchViewModel.filterStyles.filter { it.disabled }.sortedBy { it.ordinaryIndex }
        // The separator is shown only when the disabled group has at least one style.
        if (disabledFilterStyles.isEmpty()) {
            separator.visibility = View.GONE
        } else {
            separator.visibility = View.VISIBLE
        }
        updateChipGroup(
            disabledChipGroup,
            disabledFilterStyles
        )
    }

    private fun updateChipGroup(
        chipGroup: ChipGroup,
        list: List<FilterCategoryStyle>
    ) {
        // A chip's view id is expected to equal its style id, with a null id mapped to -1. On
        // later passes findViewById therefore returns the chip made earlier, and only its checked
        // state is updated.
        for (style in list) {
            val filterStyle = BaseFilterOptionResponse().apply {
                this.id = style.id ?: -1
                this.disabled = style.disabled
                this.label = style.label
            }

            // A disabled style is never shown as checked, even if its id is among the applied
            // styles.
            val isChecked =
                filterAndSearchViewModel.appliedFilterStyles.contains(style.id)
                        && !style.disabled

            // Reuse an existing chip for this style, otherwise create a new one
            val chip = chipGroup.findViewById<Chip>(style.id ?: -1)
                ?: FilterMainFragment.createChipView(
                    layoutInflater,
                    filterStyle,
                    isChecked,
                    style.disabled,
                    this
                )

            chip.isChecked = isChecked
            // A newly created chip has no parent, so it is added to the group once. A reused chip
            // is already in the group.
            if (chip.parent == null) {
                chipGroup.addView(chip)
            }
        }
    }

    override fun onStop() {
        callback?.onFilterScreenStop(TAG)
        super.onStop()
    }

    override fun onDetach() {
        callback?.onReplaceFilterScreenRequested("FilterOptionsFragment", true)
        super.onDetach()
    }

    override fun onCheckedChanged(
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {
        buttonView?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

        var filterStyle: BaseFilterOptionResponse? = null

        // The button id is looked up first among the popular styles, then among the enabled
        // styles. A match in the second lookup replaces the first, but both build the same fields.
        // The popular list also includes disabled styles. For example, a disabled style that is
        // not popular matches neither lookup, so filterStyle stays null.
        val popularFilterStyle =
            filterAndSearchViewModel.filterStyles.filter { it.isPopular }
                .sortedBy { it.popularIndex }
                .firstOrNull { it.id == buttonView?.id }
        if (popularFilterStyle != null) {
            filterStyle = BaseFilterOptionResponse().apply {
                this.id = popularFilterStyle.id ?: -1
                this.disabled = popularFilterStyle.disabled
                this.label = popularFilterStyle.label
            }
        }

        val ordinaryFilterStyle =
            filterAndSearchViewModel.filterStyles.filter { !it.disabled }
                .sortedBy { it.ordinaryIndex }
                .firstOrNull { it.id == buttonView?.id }
        if (ordinaryFilterStyle != null) {
            filterStyle = BaseFilterOptionResponse().apply {
                this.id = ordinaryFilterStyle.id ?: -1
                this.disabled = ordinaryFilterStyle.disabled
                this.label = ordinaryFilterStyle.label
            }
        }
        // The third argument is the opposite of the new checked state, so unchecking a chip passes
        // true.
        callback?.onFilterValueChanged(TAG, filterStyle, !isChecked)
    }
}
