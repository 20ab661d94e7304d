/*
 * Shows the user programs held by IUserProgramsModel in a grid, picking the running or the
 * completed list by the MyProgramsCategoryVO stored in the fragment arguments. Data flows from the
 * arguments through getUserProgramVOs into a fresh MyProgramsListAdapter, and taps come back
 * through the OnClickListener callbacks, which open other screens through their navToThis helpers.
 * While resumed, the fragment is registered on the default EventBus and rebuilds the list on each
 * VideoWatchedEvent. Both update methods look up views with requireView, so they can only run once
 * onCreateView has returned a view.
 */
package de.alvenor.videoapp.myAlvenor

import android.content.Context
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.decorations.VideoListItemDecoration
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.myAlvenor.adapters.MyProgramsListAdapter
import de.alvenor.videoapp.myAlvenor.vos.MyProgramsCategoryVO
import de.alvenor.videoapp.programs.ProgramCategoriesVerticalFragment
import de.alvenor.videoapp.programs.ProgramDetailFragment
import de.alvenor.videoapp.programs.ProgramUnitsFragment
import de.alvenor.videoapp.programs.events.VideoWatchedEvent
import de.alvenor.videoapp.programs.models.IUserProgramsModel
import de.alvenor.videoapp.programs.viewModel.ProgramViewModel
import de.alvenor.videoapp.programs.vos.UserProgramVO
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent
import java.util.Date

/**
 * Passes itself to the adapter as the click listener, so every program and banner tap ends up in
 * the overrides below.
 */
class MyProgramsListFragment : ABaseFragment(), MyProgramsListAdapter.OnClickListener
{
    private val viewModel: ProgramViewModel by viewModel()
    // Injected lazily, so the model is resolved on first use rather than at construction.
    private val userProgramsModel: IUserProgramsModel by KoinJavaComponent.inject(IUserProgramsModel::class.java)
    // Resolved eagerly when the fragment object is constructed, so Koin must already be started at
    // that point.
    private val categoriesModel: ICategoriesModel = KoinJavaComponent.get(ICategoriesModel::class.java)

    // Read from the arguments on every access; a missing argument yields null, which the code
    // below treats like the completed case and which makes the title fall back to the base class.
    private val myProgramsCategoryVO: MyProgramsCategoryVO?
        get() = arguments?.getParcelable(ARG_MY_PROGRAM_CATEGORY_VO)

    //
    // Lifecycle
    //
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_my_programs_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        updateNoEntriesView()
        updateMyPrograms()
    }

    override fun onResume()
    {
        super.onResume()
        // The check keeps registration to a single one, since the default EventBus throws when the
        // same subscriber registers twice.
        if (EventBus.getDefault().isRegistered(this).not())
        {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause()
    {
        super.onPause()
        // Unregistering here means list refreshes from VideoWatchedEvent only happen while the
        // fragment is resumed.
        if (EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this)
        }
    }

    //
    // EventBus events
    //
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNavigateToFragmentEvent(event: VideoWatchedEvent)
    {
        // updateMyPrograms relies on requireView and requireContext, so an event reaching a
        // fragment that is no longer added is ignored.
        if (isAdded)
        {
            updateMyPrograms()
        }
    }

    //
    // OnClickListener
    //
    override fun onClickUserProgram(userProgramVO: UserProgramVO)
    {
        // Taps do nothing at all when the view model reports the content for this breadcrumb as
        // unavailable.
        if (viewModel.isContentAvailable(pageProperties?.breadcrumb).not())
        {
            return
        }
        val startDate = userProgramVO.program?.startDate?.toDate()
        // A program whose start date still lies ahead, for example tomorrow, always opens its
        // detail page regardless of category.
        if (startDate != null && startDate > Date())
        {
            userProgramVO.program?.let {
                ProgramDetailFragment.navToThis(pageProperties?.breadcrumb, it)
            }
        }
        else
        {
            // Any type other than completed, including a null category, opens the units screen at
            // the program's next unit; completed programs open the detail page instead.
            if (myProgramsCategoryVO?.type != MyProgramsCategoryVO.Type.MyCompletedPrograms)
            {
                ProgramUnitsFragment.navToThis(
                    pageProperties?.breadcrumb,
                    userProgramVO,
                    userProgramVO.nextUnitIndex,
                    categoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.AlveNorVideos)
                )
            }
            else
            {
                userProgramVO.program?.let {
                    ProgramDetailFragment.navToThis(pageProperties?.breadcrumb, it)
                }
            }
        }
    }

    override fun onClickBanner(userProgramVO: UserProgramVO)
    {
        if (viewModel.isContentAvailable(pageProperties?.breadcrumb).not())
        {
            return
        }
        // Unlike a program tap, the banner passes null for the unit index and skips the start-date
        // check.
        ProgramUnitsFragment.navToThis(
            pageProperties?.breadcrumb,
            userProgramVO,
            null,
            categoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.AlveNorVideos)
        )
    }

    //
    // Public
    //
    /**
     * Returns the navigation bar title
     */
    override fun getNavigationBarTitle(context: Context): String?
    {
        return myProgramsCategoryVO?.getTitle(context) ?: super.getNavigationBarTitle(
            context
        )
    }

    //
    // Private
    //
    private fun updateNoEntriesView()
    {
        val titleView = requireView().findViewById<TextView>(R.id.noEntriesTitle)
        val iconView = requireView().findViewById<ImageView>(R.id.lotusIcon)
        val button = requireView().findViewById<Button>(R.id.programsButtons)

        // Only the running type gets the running text and icon; completed and null categories
        // share the else branch.
        if (myProgramsCategoryVO?.type == MyProgramsCategoryVO.Type.MyRunningPrograms)
        {
            val title = getString(R.string.my_alvenor_my_programs_running_no_entries_title)
            titleView.text = title
            iconView.setImageResource(R.drawable.ic_lotus_programmes_active)
        }
        else
        {
            var title = getString(R.string.my_alvenor_my_programs_completed_no_entries_default_title)
            // Within the completed view, the title changes depending on whether the user has any
            // running programs.
            if (userProgramsModel.runningUserProgramVOs.isNotEmpty())
            {
                title = getString(R.string.my_alvenor_my_programs_completed_no_entries_title)
            }
            titleView.text = title
            iconView.setImageResource(R.drawable.ic_lotus_programmes_completed)
        }

        // Availability is checked on each click rather than once when the listener is set.
        button.setOnClickListener { view ->
            if (viewModel.isContentAvailable(pageProperties?.breadcrumb))
            {
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                ProgramCategoriesVerticalFragment.navToThis(
                    pageProperties?.breadcrumb,
                    getString(R.string.title_yoga_programs)
                )
            }
        }
    }

    private fun updateMyPrograms()
    {
        // A null context means the fragment is detached, so the method returns before requireView
        // could throw.
        if (context == null)
        {
            return
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_styles)
        val noEntriesView = requireView().findViewById<View>(R.id.noEntriesView)

        // Lanes are screen width divided by item size, at least one: 1080 px over a 300 px item
        // gives 3, while a 250 px width gives 0, raised to 1.
        val noOfLanes = Math.max(
            1,
            requireContext().resources.displayMetrics.widthPixels / requireContext().resources.getDimensionPixelSize(
                R.dimen.list_item_size
            )
        )
        val userProgramVOs = getUserProgramVOs()
        // This method runs again on every VideoWatchedEvent, so the decoration is only added when
        // none is present yet.
        if ((0 until recyclerView.itemDecorationCount).none { recyclerView.getItemDecorationAt(it) is VideoListItemDecoration })
        {
            recyclerView.addItemDecoration(VideoListItemDecoration(requireContext()))
        }
        // Each call installs a new layout manager and adapter built from the current list instead
        // of updating the existing adapter.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = GridLayoutManager(requireContext(), noOfLanes, RecyclerView.VERTICAL, false).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup()
            {
                // Every item takes exactly one span, so each row holds noOfLanes equally wide
                // items.
                override fun getSpanSize(position: Int): Int = 1
            }
        }
        recyclerView.adapter = MyProgramsListAdapter(requireContext(), userProgramVOs, this@MyProgramsListFragment)

        // The empty view is shown exactly when the chosen list has no entries.
        noEntriesView.setVisible(userProgramVOs.isEmpty())
    }

    private fun getUserProgramVOs(): List<UserProgramVO>
    {
        // Anything but the running type, null included, reads the completed list.
        return if (myProgramsCategoryVO?.type == MyProgramsCategoryVO.Type.MyRunningPrograms)
        {
            userProgramsModel.runningUserProgramVOs
        }
        else
        {
            userProgramsModel.completedUserProgramVOs
        }
    }

    //
    // Static
    //
    companion object
    {
        private const val ARG_MY_PROGRAM_CATEGORY_VO = "arg.my.program.category.vo"

        // Bundles the category together with the page properties as parcelables, so both are
        // restored when the system recreates the fragment.
        fun newInstance(myProgramsCategoryVO: MyProgramsCategoryVO, pageProperties: PageProperties): MyProgramsListFragment
        {
            return MyProgramsListFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_MY_PROGRAM_CATEGORY_VO, myProgramsCategoryVO)
                    putParcelable("pageProperties", pageProperties)
                }
            }
        }

        fun navToThis(
            breadcrumb: ArrayList<String>? = null,
            myProgramsCategoryVO: MyProgramsCategoryVO
        )
        {
            // The fragment is built through ViewstatesFactory and handed to whatever subscribes to
            // NavigateToFragmentEvent, not shown directly from here.
            val fragment = ViewstatesFactory.makeFragment(
                ViewstatesFactory.ViewstateType.MyProgramsList,
                breadcrumb,
                myProgramsCategoryVO
            )
            EventBus.getDefault().post(NavigateToFragmentEvent(fragment, true, false))
        }
    }
}
