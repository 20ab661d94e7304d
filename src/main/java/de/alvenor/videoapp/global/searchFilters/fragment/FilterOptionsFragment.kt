/*
 * Shows a list of six filter categories (duration, level, teacher, style, efforts and more), each
 * row showing either its applied filters as chips or a description text, and tapping a row asks
 * the callback to replace the screen with a named filter screen. All data comes from
 * FilterAndSearchViewModel, and initViews rebuilds every row from it when the view is created, on
 * each resume, and on each OnFilterOrSearchUpdatedEvent received between resume and pause. The
 * host drives the rest from outside: selectOption and resetOptionSelection recolour rows to mark
 * the active screen, updateScreenStatus rescales row titles, and toolbarBottomShadowViewCover and
 * callback are plain fields it sets. The screen names passed to the callback are the same strings
 * selectOption matches, so both must change together.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import android.os.Bundle
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchUpdatedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel

public class FilterOptionsFragment : ABaseFragment() {
    
    /**
     * Resolved lazily through Koin on first access, so it must not be touched before the fragment
     * is attached.
     */
    private val filterAndSearchViewModel: FilterAndSearchViewModel by viewModel()
    /**
     * Set only by newInstance, not stored in arguments, so a fragment recreated by the system
     * through its no-arg constructor has a null callback and row taps then only give haptic
     * feedback.
     */
    var callback: FilterScreenCallback? = null
    /**
     * Owned by the host; the scroll listener toggles its visibility, and while it is null
     * scrolling changes nothing.
     */
    var toolbarBottomShadowViewCover: View? = null
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_filter_options, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On first display initViews runs here and again in onResume; this is harmless because
        // each pass clears the chip groups and replaces the click listeners instead of adding to
        // them.
        initViews()
    }
    
    override fun onResume() {
        super.onResume()
        // Registration is guarded because EventBus throws when the same subscriber registers
        // twice. Events posted while paused are missed, so the rows are rebuilt from the view
        // model on resume.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        initViews()
    }
    
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
    
    /**
     * Suppressed as unused because EventBus finds and calls this method by reflection through the
     * Subscribe annotation.
     */
    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onFilterVideosModelEvent(event: OnFilterOrSearchUpdatedEvent) {
        // The event can arrive while the fragment is detached, when getString and the view would
        // not be usable, so the rebuild is skipped then.
        if (isAdded) {
            initViews()
        }
    }
    
    /**
     * Every lookup goes through the nullable fragment view, so without a view the whole method
     * does nothing. Each row is filled by the same steps: set the title, then either show chips
     * for the applied options or show the description, then install a click listener naming its
     * target screen.
     */
    private fun initViews() {
        
        // GET VIEWS
        val fragmentView = view
        val filterDurationSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_duration)
        val filterLevelSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_level)
        val filterTeacherSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_teacher)
        val filterStyleSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_style)
        val filterEffortsSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_efforts)
        val filterMoreSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_more)
        val scrollView = fragmentView?.findViewById<NestedScrollView>(R.id.scrollView)
        
        // The listener is reinstalled on every rebuild, replacing the previous one.
        scrollView?.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, oldScrollY: Int ->
            if (activity != null && !requireActivity().isFinishing) {
                // The cover is hidden when the list can still scroll up or the last move went down
                // or stayed put, and shown only at the top after an upward move. Example:
                // scrolling up from 40 to 0 gives canScrollVertically(-1) false and 40 > 0, so the
                // cover becomes VISIBLE.
                toolbarBottomShadowViewCover?.visibility =
                    if (scrollView.canScrollVertically(-1) || oldScrollY <= scrollY) View.GONE else View.VISIBLE
            }
        })
        
        // A category with no options is hidden; the duration row itself is toggled, while for the
        // other five the row's parent view is toggled.
        filterDurationSettingsView?.visibility = if (filterAndSearchViewModel.filterDurations.isNotEmpty()) View.VISIBLE else View.GONE
        (filterLevelSettingsView?.parent as? View)?.visibility = if (filterAndSearchViewModel.filterLevels.isNotEmpty()) View.VISIBLE else View.GONE
        (filterTeacherSettingsView?.parent as? View)?.visibility = if (filterAndSearchViewModel.filterTeachers.isNotEmpty()) View.VISIBLE else View.GONE
        (filterStyleSettingsView?.parent as? View)?.visibility = if (filterAndSearchViewModel.filterStyles.isNotEmpty()) View.VISIBLE else View.GONE
        (filterEffortsSettingsView?.parent as? View)?.visibility = if (filterAndSearchViewModel.filterEfforts.isNotEmpty()) View.VISIBLE else View.GONE
        (filterMoreSettingsView?.parent as? View)?.visibility = if (filterAndSearchViewModel.filterMoreOptions.isNotEmpty()) View.VISIBLE else View.GONE
        
        // INIT VIEWS
        filterDurationSettingsView?.run {
            val filterDurationTitleTextView = findViewById<TextView>(R.id.tv_field_title)
            val appliedDurationFiltersChipGroup = findViewById<ChipGroup>(R.id.chip_group_applied_filters)
            val filterDurationDescriptionTextView = findViewById<TextView>(R.id.tv_field_description)
            filterDurationTitleTextView.text = getString(R.string.text_filter_video_length_title)
            // Only options whose id is in the applied set become chips, in the order of the option
            // list, not the order they were applied. A null label becomes an empty string, which
            // costs nothing from the chip character budget.
            if (filterAndSearchViewModel.isFilterVideoDurationApplied()) {
                val filtersList = filterAndSearchViewModel.filterDurations
                    .filter { it ->
                        filterAndSearchViewModel.appliedFilterDuration.contains(it.id)
                    }.map { it ->
                        it.label ?: ""
                    }
                showChips(appliedDurationFiltersChipGroup, filtersList)
                appliedDurationFiltersChipGroup.visibility = View.VISIBLE
                filterDurationDescriptionTextView.visibility = View.GONE
            } else {
                filterDurationDescriptionTextView.text = getString(R.string.text_filter_video_length_description)
                appliedDurationFiltersChipGroup.visibility = View.GONE
                filterDurationDescriptionTextView.visibility = View.VISIBLE
            }
            // Haptic feedback fires even when callback is null.
            setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                callback?.onReplaceFilterScreenRequested("FilterVideoDurationFragment")
            }
        }
        
        filterLevelSettingsView?.run {
            val filterLevelTitleTextView = findViewById<TextView>(R.id.tv_field_title)
            val appliedLevelFiltersChipGroup = findViewById<ChipGroup>(R.id.chip_group_applied_filters)
            val filterLevelDescriptionTextView = findViewById<TextView>(R.id.tv_field_description)
            filterLevelTitleTextView.text = getString(R.string.text_filter_level_title)
            if (filterAndSearchViewModel.isFilterLevelsApplied()) {
                val filtersList = filterAndSearchViewModel.filterLevels
                    .filter { it ->
                        filterAndSearchViewModel.appliedFilterLevels.contains(it.id)
                    }.map { it ->
                        it.label ?: ""
                    }
                showChips(appliedLevelFiltersChipGroup, filtersList)
                appliedLevelFiltersChipGroup.visibility = View.VISIBLE
                filterLevelDescriptionTextView.visibility = View.GONE
            } else {
                filterLevelDescriptionTextView.text = getString(R.string.text_filter_level_description)
                appliedLevelFiltersChipGroup.visibility = View.GONE
                filterLevelDescriptionTextView.visibility = View.VISIBLE
            }
            setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                callback?.onReplaceFilterScreenRequested("FilterLevelFragment")
            }
        }
        
        filterTeacherSettingsView?.run {
            val filterTeacherTitleTextView = findViewById<TextView>(R.id.tv_field_title)
            val appliedTeacherFiltersChipGroup = findViewById<ChipGroup>(R.id.chip_group_applied_filters)
            val filterTeacherDescriptionTextView = findViewById<TextView>(R.id.tv_field_description)
            filterTeacherTitleTextView.text = getString(R.string.text_filter_teacher_title)
            if (filterAndSearchViewModel.isFilterTeachersApplied()) {
                // Teacher chips use first and last name joined by a space instead of a label.
                val filtersList = filterAndSearchViewModel.filterTeachers
                    .filter { it ->
                        filterAndSearchViewModel.appliedFilterTeachers.contains(it.id)
                    }.map { it ->
                        (it.firstname + " " + it.lastname)
                    }
                showChips(appliedTeacherFiltersChipGroup, filtersList)
                appliedTeacherFiltersChipGroup.visibility = View.VISIBLE
                filterTeacherDescriptionTextView.visibility = View.GONE
            } else {
                filterTeacherDescriptionTextView.text = getString(R.string.text_filter_teacher_description)
                appliedTeacherFiltersChipGroup.visibility = View.GONE
                filterTeacherDescriptionTextView.visibility = View.VISIBLE
            }
            setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                callback?.onReplaceFilterScreenRequested("FilterTeacherFragment")
            }
        }
        
        filterStyleSettingsView?.run {
            val filterStyleTitleTextView = findViewById<TextView>(R.id.tv_field_title)
            val appliedStyleFiltersChipGroup = findViewById<ChipGroup>(R.id.chip_group_applied_filters)
            val filterStyleDescriptionTextView = findViewById<TextView>(R.id.tv_field_description)
            filterStyleTitleTextView.text = getString(R.string.text_filter_style_title)
            if (filterAndSearchViewModel.isFilterStylesApplied()) {
                val filtersList = filterAndSearchViewModel.filterStyles
                    .filter { it ->
                        filterAndSearchViewModel.appliedFilterStyles.contains(it.id)
                    }.map { it ->
                        it.label ?: ""
                    }
                showChips(appliedStyleFiltersChipGroup, filtersList)
                appliedStyleFiltersChipGroup.visibility = View.VISIBLE
                filterStyleDescriptionTextView.visibility = View.GONE
            } else {
                filterStyleDescriptionTextView.text = getString(R.string.text_filter_style_description)
                appliedStyleFiltersChipGroup.visibility = View.GONE
                filterStyleDescriptionTextView.visibility = View.VISIBLE
            }
            setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                callback?.onReplaceFilterScreenRequested("FilterStyleFragment")
            }
        }
        
        filterEffortsSettingsView?.run {
            val filterEffortsTitleTextView = findViewById<TextView>(R.id.tv_field_title)
            val appliedEffortsFiltersChipGroup = findViewById<ChipGroup>(R.id.chip_group_applied_filters)
            val filterEffortsDescriptionTextView = findViewById<TextView>(R.id.tv_field_description)
            filterEffortsTitleTextView.text = getString(R.string.text_filter_efforts_title)
            if (filterAndSearchViewModel.isFilterEffortsApplied()) {
                val filtersList = filterAndSearchViewModel.filterEfforts
                    .filter { it ->
                        filterAndSearchViewModel.appliedFilterEfforts.contains(it.id)
                    }.map { it ->
                        it.label ?: ""
                    }
                showChips(appliedEffortsFiltersChipGroup, filtersList)
                appliedEffortsFiltersChipGroup.visibility = View.VISIBLE
                filterEffortsDescriptionTextView.visibility = View.GONE
            } else {
                filterEffortsDescriptionTextView.text = getString(R.string.text_filter_efforts_description)
                appliedEffortsFiltersChipGroup.visibility = View.GONE
                filterEffortsDescriptionTextView.visibility = View.VISIBLE
            }
            setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                callback?.onReplaceFilterScreenRequested("FilterEffortsFragment")
            }
        }
        
        filterMoreSettingsView?.run {
            val filterMoreTitleTextView = findViewById<TextView>(R.id.tv_field_title)
            val appliedMoreFiltersChipGroup = findViewById<ChipGroup>(R.id.chip_group_applied_filters)
            val filterMoreDescriptionTextView = findViewById<TextView>(R.id.tv_field_description)
            filterMoreTitleTextView.text = getString(R.string.text_filter_more_title)
            // Candidates are the enabled top-level options followed by the children of every
            // option, disabled parents included, so an applied child id is found even when its
            // parent is disabled. An id present both at the top level and among children would
            // yield two chips.
            val filterChildren = filterAndSearchViewModel.filterMoreOptions.filter { !it.disabled } + filterAndSearchViewModel.filterMoreOptions.flatMap { it.children ?: emptyList() }
            if (filterAndSearchViewModel.isFilterMoreOptionsApplied()) {
                val filtersList = filterChildren
                    .filter { it ->
                        filterAndSearchViewModel.appliedFilterMoreOptions.contains(it.id)
                    }.map { it ->
                        it.label ?: ""
                    }
                showChips(appliedMoreFiltersChipGroup, filtersList)
                appliedMoreFiltersChipGroup.visibility = View.VISIBLE
                filterMoreDescriptionTextView.visibility = View.GONE
            } else {
                filterMoreDescriptionTextView.text = getString(R.string.text_filter_more_description)
                appliedMoreFiltersChipGroup.visibility = View.GONE
                filterMoreDescriptionTextView.visibility = View.VISIBLE
            }
            setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                callback?.onReplaceFilterScreenRequested("FilterMoreFragment")
            }
        }
    }
    
    /**
     * Clears the group, then adds chips while their label lengths fit a budget of
     * MAX_CHAR_NUMBER_TO_SHOW_REST_COUNT characters; the first label that does not fit is replaced
     * by a single "+N" chip for it and every label after it, and the loop stops. Example with
     * labels of 8, 12 and 17 characters: the budget goes 28 to 20 to 8, then 17 > 8 adds "+1". The
     * "+N" chip itself is not charged against the budget, and a null list only clears the group.
     */
    private fun showChips(chipGroup: ChipGroup, filters: List<String>?) {
        chipGroup.removeAllViews()
        var restCharNumber = MAX_CHAR_NUMBER_TO_SHOW_REST_COUNT
        if (filters != null) {
            var lastIndex: Int = 0
            for (filter in filters) {
                val chipLength = filter.length
                if (restCharNumber >= chipLength) {
                    restCharNumber -= chipLength
                    chipGroup.addView(createFilterOptionsChipView(filter))
                    // Counts the chips added so far, so filters.size minus this is the number of
                    // labels not shown.
                    lastIndex++
                } else {
                    chipGroup.addView(createFilterOptionsChipView("+" + (filters.size - lastIndex)))
                    break
                }
            }
        }
    }
    
    /**
     * Create [Chip] which display applied filters
     */
    private fun createFilterOptionsChipView(content: String): Chip {
        // Inflated without a parent because showChips adds it to the ChipGroup afterwards.
        val chip: Chip = layoutInflater.inflate(R.layout.layout_chip_options_item, null, false) as Chip
        // A generated id keeps each chip distinct inside the ChipGroup, which tracks its children
        // by id.
        chip.id = View.generateViewId()
        chip.text = content
        // Disabled so the chips only display the applied filters and cannot be clicked or checked.
        chip.isEnabled = false
        chip.typeface = ResourcesCompat.getFont(chip.context, R.font.source_sans_pro_semi_bold)
        return chip
    }
    
    /**
     * Only the target row ends with the highlight colours (lighter_grey background, teal title)
     * because every row is reset first; an unknown screen name leaves all rows reset. Nothing
     * happens while the fragment is not added.
     */
    public fun selectOption(targetScreen: String) {
        if (isAdded) {
            val fragmentView = view
            val filterDurationSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_duration)
            val filterLevelSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_level)
            val filterTeacherSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_teacher)
            val filterStyleSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_style)
            val filterEffortsSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_efforts)
            val filterMoreSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_more)
            resetOptionSelection()
            when (targetScreen) {
                "FilterStyleFragment" -> {
                    updateViewSelectionStatus(filterStyleSettingsView, R.color.lighter_grey, R.color.teal)
                }
                
                "FilterMoreFragment" -> {
                    updateViewSelectionStatus(filterMoreSettingsView, R.color.lighter_grey, R.color.teal)
                }
                
                "FilterTeacherFragment" -> {
                    updateViewSelectionStatus(filterTeacherSettingsView, R.color.lighter_grey, R.color.teal)
                }
                
                "FilterLevelFragment" -> {
                    updateViewSelectionStatus(filterLevelSettingsView, R.color.lighter_grey, R.color.teal)
                }
                
                "FilterEffortsFragment" -> {
                    updateViewSelectionStatus(filterEffortsSettingsView, R.color.lighter_grey, R.color.teal)
                }
                
                "FilterVideoDurationFragment" -> {
                    updateViewSelectionStatus(filterDurationSettingsView, R.color.lighter_grey, R.color.teal)
                }
                
                else -> {}
            }
        }
    }
    
    /**
     * Restores every row to the default colours (colorBackground background, deep_see_green
     * title). Without a view each lookup is null and every call below does nothing.
     */
    public fun resetOptionSelection() {
        val fragmentView = view
        val filterDurationSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_duration)
        val filterLevelSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_level)
        val filterTeacherSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_teacher)
        val filterStyleSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_style)
        val filterEffortsSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_efforts)
        val filterMoreSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_more)
        
        updateViewSelectionStatus(filterMoreSettingsView, R.color.colorBackground, R.color.deep_see_green)
        updateViewSelectionStatus(filterDurationSettingsView, R.color.colorBackground, R.color.deep_see_green)
        updateViewSelectionStatus(filterLevelSettingsView, R.color.colorBackground, R.color.deep_see_green)
        updateViewSelectionStatus(filterTeacherSettingsView, R.color.colorBackground, R.color.deep_see_green)
        updateViewSelectionStatus(filterStyleSettingsView, R.color.colorBackground, R.color.deep_see_green)
        updateViewSelectionStatus(filterEffortsSettingsView, R.color.colorBackground, R.color.deep_see_green)
    }
    
    /**
     * bgColor and textColor are colour resource ids, resolved against the row's context. Rows
     * whose title view is missing get only the background change.
     */
    private fun updateViewSelectionStatus(view: View?, bgColor: Int, textColor: Int) {
        view?.let {
            it.setBackgroundColor(ContextCompat.getColor(it.context, bgColor))
            val title = it.findViewById<TextView>(R.id.tv_field_title)
            title?.setTextColor(ContextCompat.getColor(it.context, textColor))
        }
    }
    
    /**
     * The title size starts from the filter_options_title_text_size dimension in pixels, adds 10
     * pixels in landscape full-screen mode before conversion, and the result of
     * ViewUtils.pixelsToSp is applied as an sp size. Rows are left unchanged when the view is null
     * or the fragment is not visible.
     */
    private fun applyScreenStatus(fragment: FilterOptionsFragment, isFilterOptionsLandscapeFullScreenMode: Boolean, view: View?) {
        if (view != null && fragment.isVisible) {
            val title = view.findViewById<TextView>(R.id.tv_field_title)
            title?.let {
                val scaledTitleFont = view.resources.getDimension(R.dimen.filter_options_title_text_size) + (if (isFilterOptionsLandscapeFullScreenMode) 10 else 0)
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.pixelsToSp(scaledTitleFont, view.context))
            }
        }
    }
    
    /**
     * Applies the same title scaling to all six rows; rows whose lookup returns null, or any row
     * while the fragment is hidden, are skipped inside applyScreenStatus.
     */
    public fun updateScreenStatus(isFilterOptionsLandscapeFullScreenMode: Boolean) {
        val fragmentView = view
        val filterDurationSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_duration)
        val filterLevelSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_level)
        val filterTeacherSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_teacher)
        val filterStyleSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_style)
        val filterEffortsSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_efforts)
        val filterMoreSettingsView = fragmentView?.findViewById<ConstraintLayout>(R.id.foc_more)
        
        applyScreenStatus(this, isFilterOptionsLandscapeFullScreenMode, filterMoreSettingsView)
        applyScreenStatus(this, isFilterOptionsLandscapeFullScreenMode, filterDurationSettingsView)
        applyScreenStatus(this, isFilterOptionsLandscapeFullScreenMode, filterLevelSettingsView)
        applyScreenStatus(this, isFilterOptionsLandscapeFullScreenMode, filterTeacherSettingsView)
        applyScreenStatus(this, isFilterOptionsLandscapeFullScreenMode, filterStyleSettingsView)
        applyScreenStatus(this, isFilterOptionsLandscapeFullScreenMode, filterEffortsSettingsView)
    }
    
    companion object {
        const val TAG: String = "FilterOptionsFragment"
        /**
         * Character budget used by showChips before the remaining applied filters are collapsed
         * into a "+N" chip.
         */
        const val MAX_CHAR_NUMBER_TO_SHOW_REST_COUNT = 28
        /**
         * The callback is assigned directly on the new instance rather than passed through
         * arguments, so it is lost if the system recreates the fragment.
         */
        fun newInstance(callback: FilterScreenCallback): FilterOptionsFragment {
            val fragment = FilterOptionsFragment()
            fragment.callback = callback
            return fragment
        }
    }
}
