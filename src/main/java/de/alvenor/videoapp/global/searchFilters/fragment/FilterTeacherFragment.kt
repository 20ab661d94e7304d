/*
 * Shows the teacher filter as three grids (popular, enabled and disabled teachers), all built from
 * the view model's teacher list, with a search field that filters the enabled and disabled grids.
 * initViews runs once from onCreateView to create the adapters and the text watcher. After that it
 * runs again in refresh mode on every OnFilterOrSearchUpdatedEvent received between onResume and
 * onPause; in that mode it only re-applies the selection from appliedFilterTeachers and the
 * current search text. Teacher clicks toggle selection in the enabled-teachers adapter and report
 * the change through the callback, which only newInstance sets.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.setVisibleByInvisible
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.KeyboardHelper
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterCategoryTeacher
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchUpdatedEvent
import de.alvenor.videoapp.global.searchFilters.views.adapter.TeacherAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel
import kotlin.math.roundToInt

class FilterTeacherFragment : ABaseFragment(), TeacherAdapter.OnItemClickListener {

    // region Variables

    private var callback: FilterScreenCallback? = null
    private val filterAndSearchViewModel: FilterAndSearchViewModel by viewModel()

    var isLandscape: Boolean = false
    /**
     * Read by setupRecyclerView to pick the grid span count; both flags are set in onCreateView
     * before initViews runs.
     */
    var isTablet: Boolean = false

    // endregion

    // region Override Functions

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Changes the soft input mode of the whole activity window, so the keyboard overlays the
        // layout instead of resizing it.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        val view = inflater.inflate(R.layout.layout_filter_teacher, container, false)
        isLandscape = resources.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
        isTablet = context?.resources?.getBoolean(R.bool.is_tablet) ?: false
        initViews(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        // greenrobot EventBus throws if the same subscriber is registered twice, hence the
        // isRegistered guard; the paired unregister in onPause limits events to the resumed state.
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
     * The handler is delivered on the main thread but still posted to the view, so initViews runs
     * after the work already queued, and only if the view exists by then.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFilterVideosModelEvent(event: OnFilterOrSearchUpdatedEvent) {
        if (isAdded) {
            view?.post {
                initViews(initializeMode = false)
            }
        }
    }

    // endregion

    // region Functions

    private fun initViews(view: View? = this.view, initializeMode: Boolean = true) {
        // Returns early only when the fragment is both not added and its activity is finishing;
        // either condition alone still proceeds.
        if (!isAdded && activity?.isFinishing == true) {
            return
        }

        // The default argument is this.view, which is null before onCreateView returns and after
        // the view is destroyed.
        view ?: return

        val teachersAllRecyclerView = view.findViewById<RecyclerView>(R.id.rv_all_teachers)
        val teachersPopularRecyclerView = view.findViewById<RecyclerView>(R.id.rv_popular_teachers)
        val teachersDisabledRecyclerView = view.findViewById<RecyclerView>(R.id.rv_teachers_disabled)
        val searchClearContainer = view.findViewById<ConstraintLayout>(R.id.cl_search_clear_container)
        val searchTeacherEditText = view.findViewById<TextInputEditText>(R.id.et_search_teacher)
        val noSearchResult = view.findViewById<TextView>(R.id.tv_no_search_result)
        val titleAllTeachers = view.findViewById<TextView>(R.id.tv_all_teachers)
        val titlePopularTeachers = view.findViewById<TextView>(R.id.tv_popular_teachers)

        // Emptying the text fires the watcher with an empty string, which shows the popular grid
        // and the section titles again and hides the clear button.
        searchClearContainer.setOnClickListener {
            searchTeacherEditText?.apply {
                setText("")
                clearFocus()
                teachersAllRecyclerView?.requestFocus()
                KeyboardHelper.hideKeyboard(context, this)
            }
        }

        // Added only in initialize mode; refresh calls reuse the same EditText, and adding a
        // watcher on each event would run the filter once per registered watcher.
        if (initializeMode) searchTeacherEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The work is posted several times over, so each step re-checks isAdded and
                // isFinishing because the fragment may be detached by the time the runnable
                // executes.
                searchTeacherEditText?.post {
                    if (!isAdded || activity?.isFinishing == true) {
                        return@post
                    }

                    view.post {
                        if (!isAdded || activity?.isFinishing == true) {
                            return@post
                        }

                        s ?: return@post

                        // filterData returns the number of matching items, or null when the
                        // adapter is missing; the popular grid is never filtered, only hidden
                        // while text is entered.
                        val filteredItemsCount = (teachersAllRecyclerView.adapter as? TeacherAdapter)
                            ?.filterData(s.toString())

                        val filteredItemsCountDisabled = (teachersDisabledRecyclerView.adapter as? TeacherAdapter)
                            ?.filterData(s.toString())

                        refreshDisabledTeachersSection(view)

                        // True only when both counts are exactly zero; for example 0 enabled and 2
                        // disabled matches gives false, so the enabled grid stays visible and the
                        // no-result text stays hidden.
                        val isZeroSectionsNotEmpty = filteredItemsCount == 0 && filteredItemsCountDisabled == 0
                        teachersAllRecyclerView.isVisible = !isZeroSectionsNotEmpty

                        searchTeacherEditText.post {
                            teachersAllRecyclerView.post {
                                if (!isAdded || activity?.isFinishing == true) {
                                    return@post
                                }

                                teachersPopularRecyclerView.isVisible = s.isEmpty()
                                noSearchResult?.isVisible = isZeroSectionsNotEmpty

                                // The popular title's top margin is 32dp normally and 110dp while
                                // the no-result text is shown.
                                if (!isZeroSectionsNotEmpty) {
                                    setTopMarginInDp(titlePopularTeachers, 32)
                                } else {
                                    setTopMarginInDp(titlePopularTeachers, 110)
                                }
                            }
                        }

                        // Section titles are only shown while no search text is entered
                        titleAllTeachers.isVisible = s.isEmpty()
                        titlePopularTeachers.isVisible = s.isEmpty()
                        setClearSearchButtonVisibility(s.isNotEmpty())
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        searchTeacherEditText?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                callback?.onAppBarExpansionRequested(true)
            }
        }

        // Initialize RecyclerViews
        val popularTeachersData = filterAndSearchViewModel.filterTeachers
            .filter { it.isPopular }
            .sortedBy { it.popularIndex }
        // The popular list keeps disabled teachers, while the other two lists split teachers by
        // the disabled flag; all three are sorted by their index field.
        val allTeachersData = filterAndSearchViewModel.filterTeachers
            .filter { !it.disabled }
            .sortedBy { it.ordinaryIndex }
        val disabledTeachersData = filterAndSearchViewModel.filterTeachers
            .filter { it.disabled }
            .sortedBy { it.ordinaryIndex }

        // In refresh mode setupRecyclerView ignores these lists and only updates selection, so
        // data changes do not reach adapters already created.
        teachersPopularRecyclerView.let {
            setupRecyclerView(initializeMode, it, popularTeachersData)
        }

        teachersAllRecyclerView.let {
            setupRecyclerView(initializeMode, it, allTeachersData)
        }

        teachersDisabledRecyclerView.let {
            setupRecyclerView(initializeMode, it, disabledTeachersData)
        }

        // Runs after the adapters exist so the disabled section's visibility matches its item
        // count.
        refreshDisabledTeachersSection(view)

        // Setting the same text fires afterTextChanged, which filters the adapters again with the
        // current query.
        if (searchTeacherEditText.text?.isNotBlank() == true) {
            // Re-apply the search text so the text watcher filters the updated data
            searchTeacherEditText.setText(searchTeacherEditText.text)
        }
    }

    internal fun refreshDisabledTeachersSection(view: View) {
        // Posted so the item count is read after queued view work; with no adapter the count is 0,
        // and the separator and disabled grid are hidden.
        view.post {
            val dis =
                view.findViewById<RecyclerView>(R.id.rv_teachers_disabled)
            val sep =
                view.findViewById<ConstraintLayout>(R.id.teacher_separator_layout)
            val hasDisabled = (dis?.adapter?.itemCount ?: 0) > 0
            sep?.setVisibleByInvisible(hasDisabled)
            dis?.isVisible = hasDisabled
        }
    }

    private fun setupRecyclerView(
        initializeMode: Boolean,
        recyclerView: RecyclerView,
        data: List<FilterCategoryTeacher>
    ) {
        if (initializeMode) {
            // Five columns on tablets, three otherwise.
            recyclerView.layoutManager = GridLayoutManager(recyclerView.context, if (isTablet) 5 else 3)
            recyclerView.setHasFixedSize(true)
            // The fragment is the click listener for every grid, so all clicks arrive in
            // onViewClicked.
            recyclerView.adapter = TeacherAdapter(this).apply {
                setData(data)
            }
        }

        // Disabled teacher ids are removed from the applied filters before selecting; for example
        // applied ids [1, 4] with teacher 4 disabled selects only [1] in every grid.
        val ids = filterAndSearchViewModel.filterTeachers.filter { it.disabled }.map { it.id }
        val selectedTeachers = filterAndSearchViewModel.appliedFilterTeachers.filter { !ids.contains(it) }
        (recyclerView.adapter as? TeacherAdapter)?.selectItems(selectedTeachers)
    }

    /**
     * Converts dp to pixels with rounding, e.g. 32dp at density 2.75 gives 88px; the cast requires
     * the view's layout params to be ConstraintLayout.LayoutParams, otherwise it throws.
     */
    fun setTopMarginInDp(view: View, dpValue: Int) {
        val density = view.context.resources.displayMetrics.density
        val topMarginPx = (dpValue * density).roundToInt()

        view.layoutParams = (view.layoutParams as ConstraintLayout.LayoutParams).apply {
            topMargin = topMarginPx
        }
    }

    internal fun setClearSearchButtonVisibility(show: Boolean) {
        val tilSearchTeacher = view?.findViewById<TextInputLayout>(R.id.til_search_teacher)
        val ivSearchClear = view?.findViewById<ImageView>(R.id.iv_search_clear)
        val tvSearchCancel = view?.findViewById<TextView>(R.id.tv_search_cancel)

        // Showing hides the field's end icon first, then shows the clear icon, then the cancel
        // text, each on a later posted pass; hiding runs the same steps in reverse order.
        if (show) {
            tilSearchTeacher?.apply {
                setEndIconVisible(false)
                post {
                    if (!this@FilterTeacherFragment.isAdded) {
                        return@post
                    }

                    ivSearchClear?.apply {
                        visibility = View.VISIBLE
                        post {
                            tvSearchCancel?.visibility = View.VISIBLE
                        }
                    }
                }
            }
        } else {
            ivSearchClear?.apply {
                visibility = View.GONE
                post {
                    tvSearchCancel?.apply {
                        visibility = View.GONE
                        post {
                            tilSearchTeacher?.setEndIconVisible(true)
                        }
                    }
                }
            }
        }
    }

    // endregion

    // region Button Click Events

    override fun onViewClicked(view: View, teacher: FilterCategoryTeacher, position: Int) {
        // Selection is read and changed only in the enabled-teachers adapter, whichever grid the
        // click came from.
        view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

        val teachersAllRecyclerView = this.view?.findViewById<RecyclerView>(R.id.rv_all_teachers)
        val adapter = teachersAllRecyclerView?.adapter as? TeacherAdapter

        adapter?.let {
            // A disabled teacher always takes the deselect path, so it is reported with true and
            // can never become selected here.
            if (it.isItemSelected(teacher.id) || teacher.disabled) {
                it.deselectItem(teacher.id)
                callback?.onFilterValueChanged(TAG, teacher, true)
                return
            }

            it.selectItem(teacher.id)
            callback?.onFilterValueChanged(TAG, teacher, false)
        }
    }

    // endregion

    // region Override Functions

    override fun onStop() {
        // Notifies the callback before the base class handles onStop.
        callback?.onFilterScreenStop(TAG)
        super.onStop()
    }

    override fun onDetach() {
        // Asks the callback to switch to the screen identified by this string each time the
        // fragment detaches.
        callback?.onReplaceFilterScreenRequested("FilterOptionsFragment", true)
        super.onDetach()
    }

    // endregion

    // region Companion Functions

    companion object {
        /**
         * Identifies this screen in every callback call.
         */
        const val TAG = "FilterTeacherFragment"

        /**
         * Passes the callback to the fragment only through this factory, so it is not stored in
         * arguments and not restored when the fragment is recreated.
         */
        fun newInstance(callback: FilterScreenCallback): FilterTeacherFragment {
            return FilterTeacherFragment().apply {
                this.callback = callback
            }
        }
    }

    // endregion
}
