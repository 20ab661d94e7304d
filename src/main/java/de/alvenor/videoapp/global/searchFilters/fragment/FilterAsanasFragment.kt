/*
 * Shows the asana filter options as chips and keeps them in step with a view model scoped to the
 * host activity. Chips are built when the view is created and rebuilt on each
 * OnFilterOrSearchUpdatedEvent, which arrives only while the fragment is resumed, because it
 * registers on the bus in onResume and unregisters in onPause. Checking a chip shows or hides that
 * option's description and reports the change through the callback, which only newInstance sets.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import com.google.android.material.chip.ChipGroup

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchUpdatedEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class FilterAsanasFragment : ABaseFragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * Stays null when the fragment is created without newInstance, so every use is null-safe.
     */
    private var callback: FilterScreenCallback? = null
    /**
     * Resolved with Koin's sharedViewModel, so it is scoped to the host activity and its applied
     * selections outlive this fragment.
     */
    private val filterAndSearchViewModel: FilterAndSearchViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_filter_asanas, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // The check is needed because EventBus throws when an object that is already registered
        // registers again.
        if (!EventBus.getDefault().isRegistered(this@FilterAsanasFragment)) {
            EventBus.getDefault().register(this@FilterAsanasFragment)
        }
    }

    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this@FilterAsanasFragment)) {
            EventBus.getDefault().unregister(this@FilterAsanasFragment)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFilterVideosModelEvent(event: OnFilterOrSearchUpdatedEvent) {
        initViews(false)
    }

    /**
     * Event-driven refreshes pass false, so they update chip state but never change the
     * description text.
     */
    private fun initViews(initializeMode: Boolean = true) {
        // With nothing applied, the group is cleared so that every chip is built afresh by
        // createChipView instead of being reused.
        if (filterAndSearchViewModel.appliedFilterAsanas.isEmpty()) {
            view!!.findViewById<ChipGroup>(R.id.chipGroup).removeAllViews()
        }
        filterAndSearchViewModel.filterAsanas.forEach { option ->
            val isSelected = filterAndSearchViewModel.appliedFilterAsanas.any { it == option.id }
            // Reuse an existing chip for this option, otherwise create a new one
            var chip = view!!.findViewById<ChipGroup>(R.id.chipGroup).findViewById<View>(option.id)
            if (chip != null) {
                chip.isEnabled = !option.disabled
                chip.isSelected = isSelected
            } else {
                chip = FilterMainFragment.createChipView(layoutInflater, option, isSelected, option.disabled, this)
            }
            // Removing and then re-adding moves the chip to the end, so the chips end up in
            // filterAsanas order.
            view!!.findViewById<ChipGroup>(R.id.chipGroup).removeView(chip)
            view!!.findViewById<ChipGroup>(R.id.chipGroup).addView(chip)
            // On the first build, a selected option shows its description; if several are
            // selected, the last one in list order wins.
            if (isSelected && initializeMode) { view!!.findViewById<TextView>(R.id.tv_asanas_information_description)?.run {
                    if (isSelected) {
                        this.text = option.description
                        this.visibility = View.VISIBLE
                    } else {
                        this.visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun onStop() {
        callback?.onFilterScreenStop(TAG)
        super.onStop()
    }

    override fun onDetach() {
        // When detached, the fragment asks the callback to switch to the "FilterOptionsFragment"
        // screen.
        callback?.onReplaceFilterScreenRequested("FilterOptionsFragment", true)
        super.onDetach()
    }

    override fun onCheckedChanged(chipView: CompoundButton?, isChecked: Boolean) {
        chipView?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        // Finds the option whose id matches the chip's view id; this is null when chipView is null
        // or no option matches.
        val item = filterAndSearchViewModel.filterAsanas.firstOrNull { chipView != null && it.id == chipView.id }
        view!!.findViewById<TextView>(R.id.tv_asanas_information_description)?.run {
            if (isChecked) {
                this.text = item?.description
                this.visibility = View.VISIBLE
            }
            else {
                this.visibility = View.GONE
            }
        }
        // Nothing is reported when no option matches the chip.
        item?.let {
            callback?.onFilterValueChanged(TAG, it, isChecked.not())
        }
    }

    companion object {
        const val TAG = "FilterAsanasFragment"

        /**
         * The callback can only be set here, so creating the fragment any other way leaves it
         * without a callback.
         */
        fun newInstance(callback: FilterScreenCallback): FilterAsanasFragment {
            val fragment = FilterAsanasFragment()
            fragment.callback = callback
            return fragment
        }
    }

}
