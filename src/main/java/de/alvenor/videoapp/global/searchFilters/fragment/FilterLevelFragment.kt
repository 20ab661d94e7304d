/*
 * Shows the available filter levels as chips and, under them, the title and text of a selected
 * level. initViews builds or syncs the chips from the activity-scoped FilterAndSearchViewModel,
 * both when the view is created and whenever an OnFilterOrSearchUpdatedEvent arrives while the
 * fragment is resumed. Chip toggles go to onCheckedChanged, which updates the description area and
 * reports the level to the FilterScreenCallback. Visibility changes are posted to the view's
 * queue, while text changes are applied at once.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.activityViewModels
import com.google.android.material.chip.ChipGroup
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterOptionDurationAndLevelAndEffortResponse
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchUpdatedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class FilterLevelFragment : ABaseFragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * Shared with the host activity, so filter lists and applied ids are the same ones other
     * filter screens see.
     */
    private val filterAndSearchViewModel: FilterAndSearchViewModel by activityViewModels()

    /**
     * Held only in memory and set only through newInstance, and every use is null-safe, so an
     * instance built any other way sends no callbacks.
     */
    private var callback: FilterScreenCallback? = null

    companion object {
        const val TAG = "FilterLevelFragment"

        fun newInstance(callback: FilterScreenCallback): FilterLevelFragment {
            return FilterLevelFragment().apply {
                this.callback = callback
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_filter_level, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // EventBus throws when an object registers twice, so registration is guarded and limited
        // to the resumed span, matching the unregister in onPause.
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
        if (isAdded) {
            // Passing false refreshes chip states without rewriting the description text.
            initViews(false)
        }
    }

    /**
     * With no applied levels, every chip is dropped and rebuilt unchecked. Otherwise existing
     * chips, found by view id equal to the level id, only get their enabled and checked state
     * updated.
     */
    private fun initViews(initializeMode: Boolean = true) {
        val chipGroup = view?.findViewById<ChipGroup>(R.id.chipGroup)
        if (filterAndSearchViewModel.appliedFilterLevels.isEmpty()) {
            chipGroup?.removeAllViews()
            setDescriptionViewsVisibility(View.INVISIBLE)
        }
        //create or update all chips
        for (filterLevelOption in filterAndSearchViewModel.filterLevels) {
            //Check if this chip is applied to filtering.
            val isChecked = filterLevelOption.id in filterAndSearchViewModel.appliedFilterLevels
            var chipView = chipGroup?.findViewById<View>(filterLevelOption.id)

            if (chipGroup == null || chipView == null) {
                chipView = FilterMainFragment.createChipView(layoutInflater, filterLevelOption, isChecked, filterLevelOption.disabled, this)
            } else {
                chipView.isEnabled = !filterLevelOption.disabled
                (chipView as? CompoundButton)?.isChecked = isChecked
            }

            // Removing and re-adding each chip puts the chips in the same order as filterLevels,
            // whether the chip is new or reused.
            chipGroup?.removeView(chipView)
            chipGroup?.addView(chipView)

            // Only the text is set here. Visibility is left as it already is.
            if (isChecked && initializeMode) {
                val context = chipView.context
                val isLanguageGerman = filterAndSearchViewModel.getPresentationLanguage(context) == Locale.GERMAN
                updateLevelInformationContent(isLanguageGerman, filterLevelOption)
            }
        }
    }

    override fun onCheckedChanged(chipView: CompoundButton?, isChecked: Boolean) {
        if (chipView == null) {
            return
        }
        chipView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

        val isLanguageGerman = filterAndSearchViewModel.getPresentationLanguage(chipView.context) == Locale.GERMAN

        // Null if no level's id matches the chip id, and then the callback below is skipped.
        val checkedFilterLevel = filterAndSearchViewModel.filterLevels.firstOrNull { it.id == chipView.id }

        if (isChecked)
            updateDescriptionForCheckedState(isLanguageGerman, checkedFilterLevel)
        else
            determineDescriptionAndVisibility(isLanguageGerman)

        if (checkedFilterLevel != null)
            // The third argument is the inverse of the new checked state, so it is true when the
            // chip was just unchecked.
            callback?.onFilterValueChanged(TAG, checkedFilterLevel, !isChecked)
    }

    private fun updateDescriptionForCheckedState(isLanguageGerman: Boolean, targetLevel: FilterOptionDurationAndLevelAndEffortResponse?) {
        updateLevelInformationContent(isLanguageGerman, targetLevel)

        //show
        setDescriptionViewsVisibility(View.VISIBLE)
    }

    private fun updateLevelInformationContent(isLanguageGerman: Boolean, targetLevel: FilterOptionDurationAndLevelAndEffortResponse?) {
        val infoTextViewTitle = view?.findViewById<TextView>(R.id.tv_level_information_title)
        val infoTextViewMessage = view?.findViewById<TextView>(R.id.tv_level_information_description)

        if (isLanguageGerman) {
            // The German title is the first 10 characters of the description with hyphens removed,
            // followed by the label in parentheses. For example, the description "ABCDE-FGHIJKLM"
            // with label "L" gives the title "ABCDEFGHI(L)" and the message "JKLM".
            val startLabel = targetLevel?.description?.take(10).toString().replace("-", "")
            val completeLabel = "$startLabel(${targetLevel?.label})"
            val restDescription = targetLevel?.description?.drop(10).toString()
            infoTextViewTitle?.text = completeLabel
            infoTextViewMessage?.text = restDescription
        } else {
            infoTextViewTitle?.text = targetLevel?.label
            infoTextViewMessage?.text = targetLevel?.description
        }
    }

    private fun determineDescriptionAndVisibility(isLanguageGerman: Boolean) {
        val chipGroup = view?.findViewById<ChipGroup>(R.id.chipGroup)
        // Reads checked state straight from the chip views, not from the view model, so it
        // reflects the toggle that just happened.
        val checked = chipGroup?.children?.filterIsInstance<CompoundButton>()?.filter { it.isChecked }?.toList()
        var checkedFilterLevelOption: FilterOptionDurationAndLevelAndEffortResponse? = null
        if (checked?.size == 1) {
            val selectedId = checked.first().id
            checkedFilterLevelOption = filterAndSearchViewModel.filterLevels.firstOrNull { it.id == selectedId }
        }

        if (checkedFilterLevelOption != null) {
            updateLevelInformationContent(isLanguageGerman, checkedFilterLevelOption)
        }

        // The description shows only when exactly one chip is checked. Zero or several checked
        // chips hide it.
        val visibility = if (checked?.size == 1) View.VISIBLE else View.INVISIBLE
        setDescriptionViewsVisibility(visibility)
    }

    private fun setDescriptionViewsVisibility(visibility: Int) {
        // Posting defers the change until the view's queue runs. The isAdded check skips it if the
        // fragment was removed in the meantime. With no view, nothing is posted.
        view?.post {
            if (isAdded) {
                //apply visibility to title, message and spacer
                val infoTextViewTitle = view?.findViewById<TextView>(R.id.tv_level_information_title)
                val infoTextViewMessage = view?.findViewById<TextView>(R.id.tv_level_information_description)
                val spaceView = view?.findViewById<View>(R.id.spacer)
                spaceView?.visibility = visibility
                infoTextViewTitle?.visibility = visibility
                infoTextViewMessage?.visibility = visibility
            }
        }
    }

    override fun onStop() {
        // Notifies the callback before the superclass stop runs.
        callback?.onFilterScreenStop(TAG)
        super.onStop()
    }

    override fun onDetach() {
        // On detach, the host is asked to switch to the screen tagged "FilterOptionsFragment",
        // passing true.
        callback?.onReplaceFilterScreenRequested("FilterOptionsFragment", true)
        super.onDetach()
    }
}
