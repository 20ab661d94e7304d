/*
 * Shows a grid of programs for the program focus passed in the arguments, loads them through
 * HomeViewModel and lets the user re-sort them. onViewCreated sets up the sort bar, the grid and
 * the adapter and shows a progress bar. When getPrograms succeeds it fills the adapter and enables
 * the bar; when it fails it shows an error dialog. The current order lives in the bar's
 * selectedSortVO: onActivityResult writes it from the sort sheet's result, and applySorting reads
 * it to reorder the adapter. Each click handler first checks isContentAvailable for the breadcrumb
 * and then navigates.
 */
package de.alvenor.videoapp.programs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.decorations.VideoListItemDecoration
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.vo.VideoSortVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.views.FilterAndSortBarView
import de.alvenor.videoapp.global.views.LoadingDisplayView
import de.alvenor.videoapp.global.widget.EmptyRecyclerView
import de.alvenor.videoapp.home.viewModel.HomeViewModel
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.GenericAlertDialogHelper
import de.alvenor.videoapp.programs.adapters.list.ProgramListAdapter
import de.alvenor.videoapp.programs.models.IUserProgramsModel
import de.alvenor.videoapp.programs.vos.ProgramFocusVO
import de.alvenor.videoapp.programs.vos.ProgramVO
import de.alvenor.videoapp.video.bottomsheets.VideoSortBottomSheetFragment

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent

class ProgramListFragment : ABaseFragment(), ProgramListAdapter.OnClickListener,
    FilterAndSortBarView.OnClickListener {

    companion object {
        const val ARG_PROGRAM_FOCUS_VO = "program_focus_vo"

        /**
         * Stores the focus under ARG_PROGRAM_FOCUS_VO and the page properties under
         * "pageProperties". programFocusVO reads the focus back, and onViewCreated asserts it is
         * non-null, so a fragment built without a focus throws there.
         */
        fun newInstance(
            programFocusVO: ProgramFocusVO,
            pageProperties: PageProperties
        ): ProgramListFragment {

            return ProgramListFragment().apply {
                arguments = bundleOf(
                    ARG_PROGRAM_FOCUS_VO to programFocusVO,
                    "pageProperties" to pageProperties
                )
            }
        }

        /**
         * Builds the fragment through ViewstatesFactory rather than newInstance and posts it on
         * the default EventBus. Only the breadcrumb of pageProperties is passed on, and it is null
         * when no properties are given.
         */
        fun navToThis(programFocusVO: ProgramFocusVO, pageProperties: PageProperties? = null) {
            val fragment =
                ViewstatesFactory.makeFragment(
                    ViewstatesFactory.ViewstateType.ProgramList, pageProperties?.breadcrumb,
                    programFocusVO
                )

            EventBus.getDefault().post(NavigateToFragmentEvent(fragment, true, false))
        }
    }

    /**
     * Set in onViewCreated; the load callback and applySorting reach it only through safe calls.
     */
    private var adapter: ProgramListAdapter? = null

    private val viewModel by viewModel<HomeViewModel>()
    private val userProgramsModel: IUserProgramsModel by KoinJavaComponent.inject(IUserProgramsModel::class.java)
    private val categoriesModel: ICategoriesModel by KoinJavaComponent.inject(ICategoriesModel::class.java)

    /**
     * Read from the arguments bundle on every access, so it needs no extra saved state when the
     * fragment is recreated.
     */
    private val programFocusVO: ProgramFocusVO?
        get() {
            return arguments?.getParcelable(ARG_PROGRAM_FOCUS_VO)
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_program_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val filterAndSortBarView =
            view.findViewById<FilterAndSortBarView>(R.id.filterAndSortBarView)
        val rvStyles = view.findViewById<EmptyRecyclerView>(R.id.rv_styles)
        val loadingDisplayView = view.findViewById<LoadingDisplayView>(R.id.loadingDisplayView)

        // Stays disabled until the load succeeds, so no sort can be picked before the adapter has
        // data.
        filterAndSortBarView.isEnabled = false

        filterAndSortBarView.setClickListener(this)
        filterAndSortBarView.hasSortButton = true
        // This is the starting sort shown in the bar; the adapter is only ordered by it after the
        // data arrives and applySorting runs.
        filterAndSortBarView.selectedSortVO = viewModel.getNewestVideoSortVOByType()

        val videoThumbnailWidth = view.context.resources.getDimensionPixelSize(R.dimen.list_item_size)
        val displayMetrics = view.context.resources.displayMetrics
        val deviceWidth = displayMetrics.widthPixels
        // The column count is the screen width divided by the item width, using integer division.
        // For example, 1080 px / 320 px gives 3 columns. A screen narrower than one item gives 0,
        // which is raised to 1.
        val spanCount = (deviceWidth / videoThumbnailWidth).coerceAtLeast(1)


        val gridLayoutManager = GridLayoutManager(context, spanCount, RecyclerView.VERTICAL, false)
        // Every item takes one span, so each row holds spanCount items.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }
        }

        adapter = ProgramListAdapter(this)
        val decoration = VideoListItemDecoration(view.context)

        rvStyles.setLoadingDisplayView(loadingDisplayView)
        rvStyles.addItemDecoration(decoration)
        rvStyles.setHasFixedSize(true)
        rvStyles.clipToPadding = false
        rvStyles.layoutManager = gridLayoutManager
        rvStyles.setAdapter(adapter)
        rvStyles.showProgressBar()

        // On success the loaded programs replace the adapter's list, the bar is enabled and
        // applySorting orders the list by the bar's current sort.
        viewModel.getPrograms(view.context, programFocusVO!!)
            .onSuccess { task ->
                rvStyles.hideProgressBar()
                adapter?.programVOs = task.result.programVOs

                filterAndSortBarView.isEnabled = true
                applySorting()
            }
            .continueWith { result ->
                // A failed or cancelled load stops the progress bar and shows the error dialog; the
                // sort bar stays disabled.
                if (result.isFaulted || result.isCancelled) {
                    rvStyles.hideProgressBar()
                    activity?.let { GenericAlertDialogHelper.showErrorAlertDialog(it) }
                }
            }
    }

    override fun onDestroyView() {
        // Clears the bar's listener before the view is torn down, so the bar no longer refers to
        // this fragment.
        val filterAndSortBarView = view?.findViewById<FilterAndSortBarView>(R.id.filterAndSortBarView)

        filterAndSortBarView?.setClickListener(null)
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val filterAndSortBarView = view?.findViewById<FilterAndSortBarView>(R.id.filterAndSortBarView)

        // request code 1 is the sort bottom sheet
        if (requestCode == VideoSortBottomSheetFragment.REQUEST_CODE_SELECT_SORT_VO && resultCode == Activity.RESULT_OK) {
            val sort = data?.getParcelableExtra<VideoSortVO>(VideoSortBottomSheetFragment.ARG_SELECTED_SORT_VO)
            if (sort != null) {
                filterAndSortBarView?.selectedSortVO = sort
                applySorting()
            }
        }
    }

    override fun onClickSortButton() {
        val pageProperties = pageProperties
        // Each click handler uses this gate: if isContentAvailable returns false for the current
        // breadcrumb, the handler ends without navigating.
        val canProceed = viewModel?.isContentAvailable(pageProperties?.breadcrumb) ?: return

        if(!canProceed) return

        val filterAndSortBarView = view?.findViewById<FilterAndSortBarView>(R.id.filterAndSortBarView)
        // Opens the sort sheet with this fragment as its target, offering the program sort options
        // with the current one selected. The user's choice comes back through onActivityResult.
        VideoSortBottomSheetFragment.navToThis(
            this,
            pageProperties,
            viewModel.getProgramSortVOs(),
            filterAndSortBarView?.selectedSortVO
        )
    }

    override fun onClickProgramItem(programVO: ProgramVO) {
        val pageProperties = pageProperties
        val canProceed = viewModel?.isContentAvailable(pageProperties?.breadcrumb) ?: return

        if(!canProceed) return

        ProgramDetailFragment.navToThis(pageProperties?.breadcrumb, programVO)
    }

    override fun onClickCalendar(programVO: ProgramVO) {
        val pageProperties = pageProperties
        val canProceed = viewModel?.isContentAvailable(pageProperties?.breadcrumb) ?: return

        if(!canProceed) return

        // The units screen opens only if the user has a running user program for this item;
        // otherwise the calendar click does nothing. That screen is given the AlveNorVideos
        // category looked up from categoriesModel.
        val userProgramVO = userProgramsModel.getRunningUserProgramVO(programVO)
        userProgramVO?.let {
            val categoryVo = categoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.AlveNorVideos)
            ProgramUnitsFragment.navToThis(pageProperties?.breadcrumb, userProgramVO, categoryVO = categoryVo)
        }
    }

    override fun getNavigationBarTitle(context: Context): String? {
        // Uses the focus title if there is one and falls back to the base fragment's title
        // otherwise.
        return programFocusVO?.title ?: super.getNavigationBarTitle(context)
    }

    /**
     * Looks up both views again on each call, so once the view is gone the sort type is null and
     * nothing is scrolled. The adapter is ordered by the selected sort type, which is also null
     * when no sort is selected, and the list then jumps to its first item so the new top entry is
     * visible.
     */
    private fun applySorting() {
        val filterAndSortBarView = view?.findViewById<FilterAndSortBarView>(R.id.filterAndSortBarView)
        val rvStyles = view?.findViewById<EmptyRecyclerView>(R.id.rv_styles)

        adapter?.applySortType(filterAndSortBarView?.selectedSortVO?.sortType)

        rvStyles?.scrollToPosition(0)
    }

    override fun onClickShare(programmVO: ProgramVO) {
        // intentionally empty
    }
}
