/*
 * Shows the target-group filter options from the shared FilterAndSearchViewModel as chips in
 * chipGroup and reports chip toggles to a FilterScreenCallback. The callback is set only through
 * newInstance, and every call on it is skipped while it is null. While the fragment is resumed it
 * is registered on the default EventBus, and each OnFilterOrSearchUpdatedEvent re-runs initViews
 * so the chips follow the view model's current options.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchUpdatedEvent

import kotlinx.android.synthetic.main.layout_filter_target_group.view.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FilterTargetGroupFragment : ABaseFragment(), CompoundButton.OnCheckedChangeListener {

    companion object {
        const val TAG = "FilterTargetGroupFragment"

        fun newInstance(callback: FilterScreenCallback): FilterTargetGroupFragment {
            val fragment = FilterTargetGroupFragment()
            fragment.callback = callback
            return fragment
        }
    }

    private var callback: FilterScreenCallback? = null
    private val filterAndSearchViewModel: FilterAndSearchViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_filter_target_group, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // The isRegistered guards keep registration to one per resume, since EventBus rejects
        // registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFilterVideosModelEvent(event: OnFilterOrSearchUpdatedEvent) {
        initViews()
    }

    /**
     * Existing chips are found by option id and only get their enabled and selected state updated.
     * Missing ones are created through FilterMainFragment.createChipView with this fragment as
     * listener. Removing and re-adding each chip moves it to the end, so with options A, B, C the
     * group ends up ordered A, B, C.
     */
    private fun initViews() {
        // The group is cleared only when no target group is applied, so in that case every chip is
        // rebuilt.
        if(filterAndSearchViewModel.appliedFilterTargetGroups.isEmpty())
            requireView().chipGroup.removeAllViews()
        filterAndSearchViewModel.filterTargetGroups.forEach { filterOption ->
            val selected = filterAndSearchViewModel.appliedFilterTargetGroups.find{filterOption.id == it} != null
            val view = requireView().chipGroup.findViewById<View>(filterOption.id)
            if (view != null) {
                view.isEnabled = !filterOption.disabled
                view.isSelected = selected
            }
            (view ?: FilterMainFragment.createChipView(layoutInflater, filterOption, selected, filterOption.disabled, this)).let {filter ->
                requireView().chipGroup.removeView(filter)
                requireView().chipGroup.addView(filter)
            }
        }
    }

    override fun onStop() {
        callback?.onFilterScreenStop(TAG)
        super.onStop()
    }

    override fun onDetach() {
        // Leaving this screen asks the callback to switch to the "FilterOptionsFragment" screen.
        callback?.onReplaceFilterScreenRequested("FilterOptionsFragment", true)
        super.onDetach()

    }

    override fun onCheckedChanged(chipView: CompoundButton?, isChecked: Boolean) {
        chipView?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

        // The option is found by matching the chip's view id. A chip whose id matches no option is
        // ignored.
        val filterOption = filterAndSearchViewModel.filterTargetGroups.find{it.id == chipView?.id}
        if (filterOption != null)
            callback?.onFilterValueChanged(TAG, filterOption, !isChecked)
    }
}
