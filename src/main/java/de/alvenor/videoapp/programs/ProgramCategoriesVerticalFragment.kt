/*
 * Shows the program focus categories as a vertical grid and opens the program list for a tapped
 * category. The companion creates the screen in one of two ways: through the viewstate factory
 * followed by an event-bus navigation event, or directly with page properties in its arguments.
 * onViewCreated fills the grid from the programs model and registers this fragment as the click
 * listener. A tap goes through the view model's content check before navigating, and a title
 * stored under ARG_TITLE replaces the navigation bar title.
 */
package de.alvenor.videoapp.programs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.decorations.VerticalListDecoration
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.programs.adapters.categories.ProgramCategoriesVerticalAdapter
import de.alvenor.videoapp.programs.models.IProgramsModel
import de.alvenor.videoapp.programs.models.ProgramsModel
import de.alvenor.videoapp.programs.viewModel.ProgramViewModel
import de.alvenor.videoapp.programs.vos.ProgramFocusVO

import kotlin.math.max

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.java.KoinJavaComponent

class ProgramCategoriesVerticalFragment : ABaseFragment(), ProgramCategoriesVerticalAdapter.OnClickListener {

    companion object {
        const val ARG_TITLE = "NavigationTitle"
        fun navToThis(breadcrumb: ArrayList<String>? = null, title: String?=null) {
            val category = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.ProgramCategoriesVertical, breadcrumb)
            // The title goes into the bundle the factory attached; if that fragment has no
            // arguments, the safe call skips it and the default title is shown.
            category.arguments?.putString(ARG_TITLE, title)

            EventBus.getDefault().post(NavigateToFragmentEvent(category, true, false))
        }

        fun newInstance(pageProperties: PageProperties): ProgramCategoriesVerticalFragment {
            val fragment = ProgramCategoriesVerticalFragment()
            val args = Bundle()
            args.putParcelable("pageProperties", pageProperties)
            fragment.arguments = args
            return fragment
        }


    }

    private val programsModel: IProgramsModel by KoinJavaComponent.inject(IProgramsModel::class.java)
    /**
     * Created on first use, which in this fragment is the first category click.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getViewModel(null, ProgramViewModel::class, null)
    }

    override fun getNavigationBarTitle(context: Context): String? {
        // Without a stored title, the base fragment's title is used.
        return (arguments?.getString(ARG_TITLE) ?: super.getNavigationBarTitle(context))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_category_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rvExercises = view.findViewById<RecyclerView>(R.id.rv_styles)
        // Columns are the screen width divided by the item size, for example 1080 / 300 = 3. A
        // screen narrower than one item gives 0, which max raises to 1 so the layout manager gets
        // a valid count.
        val spanCount = max(1, view.context.resources.displayMetrics.widthPixels / view.context.resources.getDimensionPixelSize(R.dimen.list_item_size))

        // The injected model must be a ProgramsModel for this cast to succeed.
        val adapter = ProgramCategoriesVerticalAdapter(view.context, (programsModel as ProgramsModel).getProgramFocusVOs(), this)
        val gridLayoutManager = GridLayoutManager(context, spanCount, GridLayoutManager.VERTICAL, false)
        // Every item takes exactly one column, so each row holds spanCount categories.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }
        }

        rvExercises.addItemDecoration(VerticalListDecoration(view.context))

        rvExercises.setHasFixedSize(true)
        // Items may scroll into the padding area instead of being cut off at it.
        rvExercises.setClipToPadding(false)
        rvExercises.layoutManager = gridLayoutManager
        rvExercises.adapter = adapter
    }

    override fun onClickCategoryItem(programFocusVO: ProgramFocusVO) {
        // Taps are ignored unless the view model reports content for this page's breadcrumb.
        if(!viewModel.isContentAvailable(pageProperties?.breadcrumb))
            return
        ProgramListFragment.navToThis(programFocusVO, pageProperties)
    }
}
