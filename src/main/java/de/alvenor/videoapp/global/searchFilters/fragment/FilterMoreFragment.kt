/*
 * Shows a vertical list of extra filter options and reports chip toggles to a
 * FilterScreenCallback. Its ViewModel comes from the activity's store and factory, so the option
 * lists it reads are the same instance other activity-scoped users see. While resumed it listens
 * on the default EventBus for OnFilterOrSearchUpdatedEvent and rebinds the whole list. Stopping
 * and detaching are forwarded to the callback, and detaching requests the screen tagged
 * "FilterOptionsFragment" as a back event.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.fragment.app.createViewModelLazy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.searchFilters.data.dataModel.BaseFilterOptionResponse
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchUpdatedEvent
import de.alvenor.videoapp.global.searchFilters.views.adapter.FilterMoreSectionAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FilterMoreFragment : ABaseFragment(), CompoundButton.OnCheckedChangeListener {

    companion object {

        const val TAG = "FilterMoreFragment"

        /**
         * The callback is set only here; a fragment the system recreates through its no-arg
         * constructor has none, so every callback call is then skipped.
         */
        fun newInstance(callback: FilterScreenCallback): FilterMoreFragment {
            return FilterMoreFragment().apply {
                this.callback = callback
            }
        }
    }

    private var callback: FilterScreenCallback? = null

    // shared with the activity
    private val filterAndSearchViewModel: FilterAndSearchViewModel by createViewModelLazy(
        FilterAndSearchViewModel::class,
        FilterMoreFragmentViewModelStore(this),
        FilterMoreFragmentViewModelFactory(this)
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_filter_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
        view?.findViewById<RecyclerView?>(R.id.recycler_view)?.let { recyclerView ->
            FilterMoreSectionAdapter(
                filterAndSearchViewModel = filterAndSearchViewModel,
                clickListener = this,
                layoutInflater = layoutInflater
            ).let { adapter ->
                adapter.setHasStableIds(true)
                // Stable ids are switched on before attaching because RecyclerView refuses to
                // change that flag once the adapter has observers.
                recyclerView.adapter = adapter
            }
            recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
    }

    override fun onResume() {
        super.onResume()
        // The guard avoids EventBus throwing on a second register of the same subscriber; pairing
        // with onPause limits refreshes to the resumed period.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFilterVideosModelEvent(event: OnFilterOrSearchUpdatedEvent) {
        if (isAdded) {
            // The event's contents are not read; every row is rebound from the shared ViewModel
            // lists, and nothing happens once the fragment is no longer added.
            view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.notifyDataSetChanged()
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

    /**
     * Options are found by matching the chip's view id against option ids, so each chip must carry
     * its option's id as its view id. For example, unchecking a chip with id 7 sends a copy of
     * option 7 with deselect true.
     */
    override fun onCheckedChanged(chipView: CompoundButton?, isChecked: Boolean) {
        chipView?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        // enabled top-level options plus all child options
        val currentOption = (filterAndSearchViewModel.filterMoreOptions.filter { !it.disabled } + filterAndSearchViewModel.filterMoreOptions.flatMap { it.children ?: emptyList() })
            .firstOrNull { it.id == chipView?.id }
            ?.let {
                // Only id, disabled and label are copied into a fresh object; when no option
                // matches, currentOption is null and the callback still fires with it.
                BaseFilterOptionResponse().apply {
                    id = it.id
                    disabled = it.disabled
                    label = it.label
                }
            }
        callback?.onFilterValueChanged(
            fragmentTag = TAG,
            filterOption = currentOption,
            deselect = !isChecked
        )
    }
}
