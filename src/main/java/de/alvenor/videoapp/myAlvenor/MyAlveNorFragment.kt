/*
 * Builds the personal overview screen from a profile button row, a grid of the user's video
 * categories, a running-program banner and a grid of the user's programs. onViewCreated fills the
 * top row and the video grid at once, then posts a delayed block that fills the banner and program
 * grid and wires the profile button. Data arrives from MyAlveNorViewModel as tasks whose onSuccess
 * callbacks install adapters, each guarded by isAdded because the fragment may be gone by then.
 * The fragment is the click listener for both adapters and the banner, and every click checks
 * connectivity before posting navigation.
 */
package de.alvenor.videoapp.myAlvenor

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.InternalConfig
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.widget.EmptyRecyclerView
import de.alvenor.videoapp.myAlvenor.adapters.MyProgramsCategoriesAdapter
import de.alvenor.videoapp.myAlvenor.adapters.MyVideosCategoriesAdapter
import de.alvenor.videoapp.myAlvenor.viewModel.MyAlveNorViewModel
import de.alvenor.videoapp.myAlvenor.vos.MyProgramsCategoryVO
import de.alvenor.videoapp.myprofile.presentation.view.fragment.YogaProfileFragment
import de.alvenor.videoapp.programs.ProgramDetailFragment
import de.alvenor.videoapp.programs.ProgramUnitsFragment
import de.alvenor.videoapp.programs.views.banner.ProgramBannerView
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.userLists.views.fragment.UserListsFragment
import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent
import java.util.Date
import java.util.Locale

class MyAlveNorFragment : ABaseFragment(), MyVideosCategoriesAdapter.OnClickListener, MyProgramsCategoriesAdapter.OnClickListener, ProgramBannerView.OnClickListener {
    companion object {

        /**
         * Packs the page properties into the arguments bundle, which the framework restores when
         * the fragment is recreated.
         */
        fun newInstance(pageProperties: PageProperties): MyAlveNorFragment {
            val fragment = MyAlveNorFragment()
            val args = Bundle()
            args.putParcelable("pageProperties", pageProperties)
            fragment.arguments = args

            return fragment
        }

        /**
         * Builds the fragment through ViewstatesFactory and posts a navigation event rather than
         * running a transaction here; the cast throws if the factory returns another type. The
         * index is set on the instance, not in arguments, so it does not survive recreation.
         */
        fun navToThis(breadcrumb: ArrayList<String>? = null,
                      targetVideoListIndex: Int? = null) {
            val fragment = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.MyAlveNor, breadcrumb) as MyAlveNorFragment
            fragment.targetVideoItemIndexOnStart = targetVideoListIndex
            EventBus.getDefault().post(NavigateToFragmentEvent(fragment, true, false))
        }
    }

    /**
     * Adapter position in the video grid to click once after the grid first binds; cleared after
     * that attempt so later loads do not repeat it.
     */
    private var targetVideoItemIndexOnStart: Int? = null
    private val viewModel: MyAlveNorViewModel by viewModel()
    private val categoriesModel: ICategoriesModel by KoinJavaComponent.inject(ICategoriesModel::class.java)

    /**
     * Phones get 2 columns, tablets 5 in landscape and 3 in portrait. It is recomputed on each
     * read and needs an attached context because of requireContext.
     */
    private val listGridSpanCount: Int
        get() {
            return when {
                !resources.getBoolean(R.bool.is_tablet) -> 2

                InternalConfig.isLandscape(requireContext()) -> 5

                else -> 3
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_alvenor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val videoList: EmptyRecyclerView = requireView().findViewById(R.id.recyclerViewVideos)

        updateTopSection()
        updateMyVideos()

        // The remaining sections are loaded with a longer delay when the presentation language is German
        val delay = if (viewModel.getPresentationLanguage(context) == Locale.GERMAN) 400L else 10L
        // The isAdded check matters because the runnable can fire after the fragment is detached,
        // where requireView would throw.
        videoList.postDelayed({
                if (isAdded) {
                    updateProgramBanner()
                    updateMyPrograms()
                    addClickListeners()
                }
        }, delay)
    }

    private fun updateTopSection() {
        // Hides the button's parent, i.e. the whole row, except for German; if the parent is not a
        // View the safe cast yields null and nothing changes.
        val viewToHide = view?.findViewById<Button>(R.id.btn_profile)?.parent as? View
        viewToHide?.let { view ->
            if (viewModel.getPresentationLanguage(view.context) == Locale.GERMAN) {
                view.visibility = View.VISIBLE
            } else {
                view.visibility = View.GONE
            }
        }
    }

    private fun addClickListeners() {
        view?.findViewById<Button>(R.id.btn_profile)?.setOnClickListener {
            // Profile navigation only happens when the view model reports a connection; the
            // breadcrumb is passed on with the section title.
            if (viewModel.isConnectionAvailable(requireContext(), pageProperties?.breadcrumb)) {
                YogaProfileFragment.navToThis(pageProperties?.breadcrumb, getString(R.string.my_alvenor_sections_my_yoga_profile))
            }
        }
    }

    override fun onClickBanner(userProgramVO: UserProgramVO) {
        if (viewModel.isConnectionAvailable(requireContext(), pageProperties?.breadcrumb)) {

            // A program starting in the future opens its detail page; one already started, or with
            // no program or start date, opens the units page. Example: start tomorrow gives
            // detail, start yesterday gives units.
            if (userProgramVO.program?.startDate?.toDate()?.after(Date()) == true) {
                userProgramVO.program?.let {
                    ProgramDetailFragment.navToThis(
                        pageProperties?.breadcrumb,
                        it
                    )
                }
            } else {
                // Units are shown in the context of the AlveNorVideos category looked up from the
                // categories model.
                ProgramUnitsFragment.navToThis(
                    pageProperties?.breadcrumb,
                    userProgramVO,
                    categoryVO = categoriesModel.getCategoryVoByType(
                        FirestoreCategoryVO.Type.AlveNorVideos
                    )
                )
            }
        }
    }

    override fun onClickCategoryItem(categoryVO: FirestoreCategoryVO) {
        if (viewModel.isConnectionAvailable(requireContext(), pageProperties?.breadcrumb)) {
            // Favorites open the user lists screen; every other type opens the videos list, which
            // receives the whole pageProperties instead of only the breadcrumb.
            if (categoryVO.type == FirestoreCategoryVO.Type.UserFavorites) {
                UserListsFragment.navToThis(pageProperties?.breadcrumb, categoryVO,true)
            } else {
                MyVideosListFragment.navToThis(this.pageProperties, categoryVO)
            }
        }
    }

    override fun onClickCategoryItem(myProgramsCategoryVO: MyProgramsCategoryVO) {
        if (viewModel.isConnectionAvailable(requireContext(), pageProperties?.breadcrumb)) {
            // Program categories always open the program list, again only with a connection.
            MyProgramsListFragment.navToThis(pageProperties?.breadcrumb, myProgramsCategoryVO)
        }
    }

    /**
     * The title comes from a fixed string resource, independent of page properties.
     */
    override fun getNavigationBarTitle(context: Context): String {
        return context.getString(R.string.main_menu_my_alvenor)
    }


    // SECTIONS
    private fun updateMyVideos() {
        val gridLayoutManager = GridLayoutManager(context, listGridSpanCount, RecyclerView.VERTICAL, false)
        val videoList: EmptyRecyclerView = requireView().findViewById(R.id.recyclerViewVideos)

        videoList.let {
            it.layoutManager = gridLayoutManager

            // Placeholder count matches the language: 4 shimmer cells for German, 2 otherwise,
            // shown until the adapter is set.
            val items = if (viewModel.getPresentationLanguage(it.context) == Locale.GERMAN) 4 else 2
            it.customiseShimmerItems(items, R.layout.shimmer_rectangular_item_layout)
            it.showProgressBar()

            // Without a category or subcategories the method returns early, so the shimmer and
            // progress bar stay visible.
            val videosTask = viewModel.myYECategoryVo?.subcategories?.let { subcategories ->
                viewModel.getAllVideosOfCategories(it.context, subcategories) } ?: return

            // The callback may run after the fragment is removed, hence the isAdded check before
            // touching views.
            videosTask.onSuccess {
                if (isAdded) {
                    val result = it.result

                    val adapter = MyVideosCategoriesAdapter(result, this)
                    videoList.adapter = adapter

                    // post waits for the next layout pass and the extra 500 ms gives the grid time
                    // to bind holders; findViewHolderForAdapterPosition returns null for positions
                    // not laid out, in which case no click happens.
                    videoList.post {
                        view?.postDelayed({
                            if (isAdded) {
                                targetVideoItemIndexOnStart?.let { index ->
                                    videoList.findViewHolderForAdapterPosition(index)?.itemView?.findViewById<View>(R.id.cv_root)
                                        ?.performClick()
                                    // The index is cleared even when no holder was found, so the
                                    // auto-click is attempted only once.
                                    targetVideoItemIndexOnStart = null
                                }
                            }
                        }, 500)
                    }
                }
            }
        }
    }

    private fun updateMyPrograms() {
        val gridLayoutManager = GridLayoutManager(context, listGridSpanCount, RecyclerView.VERTICAL, false)
        val videoList: EmptyRecyclerView = requireView().findViewById(R.id.recyclerViewPrograms)
        // The holder is looked up as nullable, and it is only made visible once programs have
        // loaded.
        val myProgramsHolder = requireView().findViewById<View?>(R.id.myProgramsHolder)
        val scrollView = requireView().findViewById<ScrollView>(R.id.scrollView)

        videoList.let {
            it.layoutManager = gridLayoutManager
            // Program grid always shows 4 placeholders, regardless of language.
            it.customiseShimmerItems(4, R.layout.shimmer_rectangular_item_layout)
            it.showProgressBar()

            viewModel.getUserPrograms(it.context).onSuccess { task ->
                if (isAdded) {
                    val adapter = MyProgramsCategoriesAdapter(task.result, this@MyAlveNorFragment)
                    if (isAdded) {
                        myProgramsHolder?.visibility = View.VISIBLE
                        // After the holder becomes visible the scroll view is moved back to the
                        // top before the adapter is attached.
                        scrollView.smoothScrollTo(0, 0)
                        videoList.adapter = adapter
                    }
                }
            }
        }
    }

    private fun updateProgramBanner() {
        // When the view model declines, the banner and its group keep the visibility set by the
        // layout.
        if (!viewModel.shouldShowRunningProgrammesBannerSection(context)) return

        val view = requireView().findViewById<ProgramBannerView>(R.id.programBannerView)
        val group = requireView().findViewById<Group>(R.id.programBannerGroup)

        // from this view, you get onClickBanner callback for further processing of clicks on program banner view
        view.setClickListener(this)

        // show the current user program on the banner and show the group only when there is one
        view.userProgramVO = viewModel.currentUserProgram
        // The group is visible only while a current user program exists, so an empty banner is
        // never shown.
        group.setVisible(view.userProgramVO != null)
    }
}
