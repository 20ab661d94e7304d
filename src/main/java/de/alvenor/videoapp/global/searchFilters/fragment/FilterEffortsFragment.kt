/*
 * Shows six effort-level image buttons and forwards taps to a FilterScreenCallback. Their labels,
 * enabled state and pressed look come from the activity-scoped FilterAndSearchViewModel. Position
 * i ties backendEffortIds[i] to the views iv_effort_i and tv_effort_i. onViewCreated draws the
 * images and binds labels and click handlers once; later OnFilterOrSearchUpdatedEvent posts,
 * received only between onResume and onPause, redraw just the images. A tap never changes the view
 * model here: it reports the effort and whether it is already applied, and the image changes only
 * on the next update event or view creation.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.activityViewModels

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchUpdatedEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * FilterEffortsFragment: FilterOption for filtering videos by the desired energy effort. There are six distinct stages.
 *
 */
class FilterEffortsFragment: ABaseFragment() {

    /**
     * Backend ids of the six stages in on-screen order; index i drives iv_effort_i and
     * tv_effort_i, so reordering this list swaps which image and label each id controls.
     */
    private val backendEffortIds = listOf(243, 246, 249, 252, 255, 258)

    /**
     * Kept only in this field, not in arguments, so an instance built without newInstance has a
     * null callback and every callback call below is skipped.
     */
    private var callback: FilterScreenCallback? = null
    /**
     * Scoped to the activity, so filterEfforts and appliedFilterEfforts are the same objects other
     * fragments of that activity read.
     */
    private val filterAndSearchViewModel: FilterAndSearchViewModel by activityViewModels()

    companion object {
        const val TAG = "FilterEffortsFragment"

        fun newInstance(callback: FilterScreenCallback): FilterEffortsFragment {
            val instance = FilterEffortsFragment()
            instance.callback = callback
            return instance
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_filter_efforts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // true binds labels and click handlers; this is the only call that does so.
        initViews(true)
    }

    override fun onResume() {
        super.onResume()
        // EventBus rejects registering the same subscriber twice, hence the check; non-sticky
        // events posted while paused are not received here.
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
        // Passing false redraws images only, so repeated events never rebind labels or listeners.
        if (isAdded) {
            initViews(false)
        }
    }

    private fun initViews(initializeMode: Boolean) {
        val ivEffortKeine = requireView().findViewById<ImageView>(R.id.iv_effort_0)
        val ivEffortSehrGering = requireView().findViewById<ImageView>(R.id.iv_effort_1)
        val ivEffortGering = requireView().findViewById<ImageView>(R.id.iv_effort_2)
        val ivEffortmittel = requireView().findViewById<ImageView>(R.id.iv_effort_3)
        val ivEffortForderend = requireView().findViewById<ImageView>(R.id.iv_effort_4)
        val ivEffortFordernd = requireView().findViewById<ImageView>(R.id.iv_effort_5)

        // With nothing applied, all six first go back to unpressed; the loop below touches only
        // views whose id appears in filterEfforts, so without this reset an image for an absent id
        // could stay pressed.
        if (filterAndSearchViewModel.appliedFilterEfforts.isEmpty()) {
            stylizeSelectedView(ivEffortKeine, false, false)
            stylizeSelectedView(ivEffortSehrGering, false, false)
            stylizeSelectedView(ivEffortGering, false, false)
            stylizeSelectedView(ivEffortmittel, false, false)
            stylizeSelectedView(ivEffortForderend, false, false)
            stylizeSelectedView(ivEffortFordernd, false, false)
        }

        //set already selected View values
        filterAndSearchViewModel.filterEfforts.forEach { effortLvl ->
            val isSelected = filterAndSearchViewModel.appliedFilterEfforts.find { effortId -> effortLvl.id == effortId.toInt() } != null
            // Example: an effort with id 249 matches backendEffortIds[2] and styles iv_effort_2;
            // an id not in the list falls through the when and is ignored.
            when(effortLvl.id) {
                backendEffortIds[0] -> { stylizeSelectedView(ivEffortKeine, isSelected, effortLvl.disabled) }
                backendEffortIds[1] -> { stylizeSelectedView(ivEffortSehrGering, isSelected, effortLvl.disabled) }
                backendEffortIds[2] -> { stylizeSelectedView(ivEffortGering, isSelected, effortLvl.disabled) }
                backendEffortIds[3] -> { stylizeSelectedView(ivEffortmittel, isSelected, effortLvl.disabled) }
                backendEffortIds[4] -> { stylizeSelectedView(ivEffortForderend, isSelected, effortLvl.disabled) }
                backendEffortIds[5] -> { stylizeSelectedView(ivEffortFordernd, isSelected, effortLvl.disabled) }
            }
        }

        // Labels are read only here, so a later label change in filterEfforts shows only after the
        // view is recreated.
        if (initializeMode) {
            val tvLabelKeine = requireView().findViewById<TextView>(R.id.tv_effort_0)
            val tvLabelSehrGering = requireView().findViewById<TextView>(R.id.tv_effort_1)
            val tvLabelGering = requireView().findViewById<TextView>(R.id.tv_effort_2)
            val tvLabelMittel = requireView().findViewById<TextView>(R.id.tv_effort_3)
            val tvLabelForderend = requireView().findViewById<TextView>(R.id.tv_effort_4)
            val tvLabelFordernd = requireView().findViewById<TextView>(R.id.tv_effort_5)

            //set appropriate label values
            tvLabelKeine.text = getLabelPerId(backendEffortIds[0])
            tvLabelSehrGering.text = getLabelPerId(backendEffortIds[1])
            tvLabelGering.text = getLabelPerId(backendEffortIds[2])
            tvLabelMittel.text = getLabelPerId(backendEffortIds[3])
            tvLabelForderend.text = getLabelPerId(backendEffortIds[4])
            tvLabelFordernd.text = getLabelPerId(backendEffortIds[5])

            //Add Click Listener to all views
            ivEffortKeine.setOnClickListener {
                // Each handler passes its id by list position, so a tap on iv_effort_i reports
                // backendEffortIds[i].
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                updateValueOf(backendEffortIds[0])
            }
            ivEffortSehrGering.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                updateValueOf(backendEffortIds[1])
            }
            ivEffortGering.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                updateValueOf(backendEffortIds[2])
            }
            ivEffortmittel.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                updateValueOf(backendEffortIds[3])
            }
            ivEffortForderend.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                updateValueOf(backendEffortIds[4])
            }
            ivEffortFordernd.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                updateValueOf(backendEffortIds[5])
            }
        }
    }

    /**
     * Returns the label of the effort with this id, or null when filterEfforts has none; a
     * TextView given null shows empty text.
     */
    fun getLabelPerId(id: Int): String? {
        val effort = filterAndSearchViewModel.filterEfforts.find { effortLvl ->
            id == effortLvl.id
        }
        return effort?.label
    }

    /**
     * Reports a tap without touching the view model: unknown or disabled ids send nothing, and the
     * flag is true when the id is already applied, e.g. tapping 252 while appliedFilterEfforts
     * holds 252 passes true.
     */
    fun updateValueOf(effortId: Int) {
        val effort = filterAndSearchViewModel.filterEfforts.find { effort ->
            effort.id == effortId
        }

        effort?.let { vo ->
            if (!vo.disabled) {
                callback?.onFilterValueChanged(TAG, vo, filterAndSearchViewModel.appliedFilterEfforts.find { appliedEffort ->
                    appliedEffort == effort.id
                } != null)
            }
        }
    }

    /**
     * A stage gets its pressed image only when it is selected and not disabled, so a disabled
     * stage always shows unpressed. All six views are looked up again and matched on the passed
     * view's id, so the image lands on that same view; a null view or an unlisted id changes
     * nothing.
     */
    private fun stylizeSelectedView(ivEffort: ImageView?, isSelected: Boolean, isDisabled: Boolean) {
        val ivEffortKeine = requireView().findViewById<ImageView>(R.id.iv_effort_0)
        val ivEffortSehrGering = requireView().findViewById<ImageView>(R.id.iv_effort_1)
        val ivEffortGering = requireView().findViewById<ImageView>(R.id.iv_effort_2)
        val ivEffortmittel = requireView().findViewById<ImageView>(R.id.iv_effort_3)
        val ivEffortForderend = requireView().findViewById<ImageView>(R.id.iv_effort_4)
        val ivEffortFordernd = requireView().findViewById<ImageView>(R.id.iv_effort_5)


        ivEffort?.let {
            if (isSelected && !isDisabled) {
                //SET CORRESPONDING PRESSED IMAGE
                when(it.id) {
                    R.id.iv_effort_0 -> { ivEffortKeine.setImageResource(R.drawable.ic_effort_keine_pressed) }
                    R.id.iv_effort_1 -> { ivEffortSehrGering.setImageResource(R.drawable.ic_effort_sehr_gering_pressed) }
                    R.id.iv_effort_2 -> { ivEffortGering.setImageResource(R.drawable.ic_effort_gering_pressed) }
                    R.id.iv_effort_3 -> { ivEffortmittel.setImageResource(R.drawable.ic_effort_mittel_pressed) }
                    R.id.iv_effort_4 -> { ivEffortForderend.setImageResource(R.drawable.ic_effort_fordernd_pressed) }
                    R.id.iv_effort_5 -> { ivEffortFordernd.setImageResource(R.drawable.ic_effort_max_fordernd_pressed) }
                }
            } else {
                //SET CORRESPONDING UNPRESSED IMAGE
                when(it.id) {
                    R.id.iv_effort_0 -> { ivEffortKeine.setImageResource(R.drawable.ic_effort_keine) }
                    R.id.iv_effort_1 -> { ivEffortSehrGering.setImageResource(R.drawable.ic_effort_sehr_gering) }
                    R.id.iv_effort_2 -> { ivEffortGering.setImageResource(R.drawable.ic_effort_gering) }
                    R.id.iv_effort_3 -> { ivEffortmittel.setImageResource(R.drawable.ic_effort_mittel) }
                    R.id.iv_effort_4 -> { ivEffortForderend.setImageResource(R.drawable.ic_effort_fordernd) }
                    R.id.iv_effort_5 -> { ivEffortFordernd.setImageResource(R.drawable.ic_effort_max_fordernd) }
                }
            }
        }
    }

    override fun onStop() {
        // The callback is notified before super.onStop runs.
        callback?.onFilterScreenStop(TAG)
        super.onStop()
    }

    override fun onDetach() {
        // Every detach asks the callback to show the screen tagged FilterOptionsFragment.
        callback?.onReplaceFilterScreenRequested("FilterOptionsFragment", true)
        super.onDetach()
    }
}
