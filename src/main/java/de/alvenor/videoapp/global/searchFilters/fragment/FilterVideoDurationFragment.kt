/*
 * Shows the duration filters from the shared view model as a multi-selection list and reports each
 * tap to the owning screen through FilterScreenCallback. initViews builds a new adapter, fills it
 * with the filters and restores the selection from appliedFilterDuration. It runs when the view is
 * created and again on every OnFilterOrSearchUpdatedEvent received between onResume and onPause.
 * Taps only change the adapter's selection and notify the callback. The fragment never writes
 * appliedFilterDuration itself, so the list only matches the view model again after the next
 * rebuild.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchUpdatedEvent
import de.alvenor.videoapp.onboarding.model.vos.AnswerVO
import de.alvenor.videoapp.onboarding.presentation.view.common.adapter.AnswersMultiSelectionAdapter
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.OnItemClickListener

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel

class FilterVideoDurationFragment : ABaseFragment() {

    private val filterAndSearchViewModel: FilterAndSearchViewModel by viewModel()

    /**
     * Assigned only in newInstance, so a fragment created any other way keeps it null, and every
     * callback?. call below then does nothing.
     */
    private var callback: FilterScreenCallback? = null

    companion object {

        const val TAG = "FilterVideoDurationFragment"

        fun newInstance(callback: FilterScreenCallback): FilterVideoDurationFragment {

            val fragment = FilterVideoDurationFragment()

            fragment.callback = callback

            return fragment

        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.layout_filter_video_length, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        initViews()
    }

    override fun onResume() {
        super.onResume()

        // The check keeps a second onResume from registering twice, which EventBus refuses.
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

    /**
     * Function to receive Events from [EventBus]
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFilterVideosModelEvent(event: OnFilterOrSearchUpdatedEvent) {

        // The event is ignored while the fragment is not attached to an activity.
        if (isAdded) {
            initViews()
        }
    }

    // <editor-fold desc="Init and setups">
    private fun initViews() {

        val answersRecyclerView = view?.findViewById<RecyclerView>(R.id.rv_answers)

        val adapter = AnswersMultiSelectionAdapter(object : OnItemClickListener {

            override fun onItemClicked(position: Int, isSelected: Boolean) {

                // A position outside filterDurations is ignored.
                val filterWrapper = filterAndSearchViewModel.filterDurations.getOrNull(position) ?: return

                // Reads the adapter attached now rather than the captured one, because an event
                // rebuild may have replaced it; it also returns when the view is gone.
                val localAdapter = answersRecyclerView?.adapter as? AnswersMultiSelectionAdapter ?: return

                // True when the tapped id is not yet applied. With applied ids [2], a tap on id 3
                // selects 3 and reports false, while a tap on id 2 deselects it and reports true.
                val showDeleteFilterInOptionsScreen = filterAndSearchViewModel.appliedFilterDuration.none { it == filterWrapper.id }

                if (showDeleteFilterInOptionsScreen) {
                    localAdapter.selectItem(filterWrapper.id)
                    callback?.onFilterValueChanged(FilterVideoDurationFragment.TAG, filterWrapper, false)
                } else {
                    localAdapter.deselectItem(filterWrapper.id)
                    callback?.onFilterValueChanged(FilterVideoDurationFragment.TAG, filterWrapper, true)
                }

            }

        })

        answersRecyclerView?.adapter = adapter

        val filters = filterAndSearchViewModel.filterDurations.map {
            // A null label becomes an empty string, so every filter still gets a row.
            AnswerVO(it.id, it.label?:"")
        }

        adapter.submitList(filters)

        // The selection is rebuilt from the applied ids on each call, so it overrides any tap-only
        // selection made since the last rebuild.
        val appliedFilter = filterAndSearchViewModel.appliedFilterDuration

        if (appliedFilter.isEmpty()) {
            adapter.selectItems(emptyList())
        } else {
            adapter.selectItems(appliedFilter)
        }

    }
    // </editor-fold>

    override fun onStop() {

        // The callback is notified before super.onStop runs.
        callback?.onFilterScreenStop(FilterVideoDurationFragment.TAG)

        super.onStop()
    }

    override fun onDetach() {

        // Each detach asks the callback to show the options screen, passing the name as a string
        // and true.
        callback?.onReplaceFilterScreenRequested("FilterOptionsFragment", true)

        super.onDetach()
    }

}
