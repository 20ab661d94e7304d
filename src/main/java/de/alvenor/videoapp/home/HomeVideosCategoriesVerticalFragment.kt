/*
 * Shows the subcategories of one category as a vertical grid, and navigation opens a video list
 * when a subcategory is tapped. The category comes from the fragment arguments written by
 * newInstance, while navToThis creates the fragment through ViewstatesFactory, sets an optional
 * subcategory id to open on start and posts a navigation event. After the list is laid out, that
 * id is looked up once and its row is clicked programmatically, then the id is cleared.
 */
package de.alvenor.videoapp.home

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
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.navigation.ViewstatesFactory.ViewstateType
import de.alvenor.videoapp.home.adapters.VideoCategoriesVerticalAdapter
import de.alvenor.videoapp.videoList.VideoListFragment
import org.greenrobot.eventbus.EventBus
import kotlin.math.max

class HomeVideosCategoriesVerticalFragment : ABaseFragment(), VideoCategoriesVerticalAdapter.OnClickListener {

	/**
	 * Set directly on the instance by navToThis rather than stored in the arguments, read once
	 * after layout and then reset to null so later passes do not reopen it.
	 */
	private var targetCategoryIdOnStart: String? = null

	// region HELPER
	private val categoryVO: FirestoreCategoryVO?
		get() = arguments?.getParcelable(ARG_CATEGORY_VO)

	// endregion

	// region LIFECYCLE
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_category_overview, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Integer division gives whole items per screen width, for example 1080 px / 300 px = 3
		// columns; max keeps at least 1 column when the screen is narrower than one item, since
		// the division would give 0.
		val columnCount = max(1, view.context.resources.displayMetrics.widthPixels / view.context.resources.getDimensionPixelSize(R.dimen.list_item_size))
		val layoutManager = GridLayoutManager(context, columnCount, GridLayoutManager.VERTICAL, false)
		// Every item takes exactly one span, so rows hold columnCount items each.
		layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
			override fun getSpanSize(position: Int): Int {
				return 1
			}
		}
		val decoration = VerticalListDecoration(view.context)

		val rvStyles: RecyclerView = view.findViewById(R.id.rv_styles)
		rvStyles.addItemDecoration(decoration)
		rvStyles.setHasFixedSize(true)
		rvStyles.setClipToPadding(false)
		rvStyles.layoutManager = layoutManager

		val subcategories = categoryVO?.subcategories
		// With no category or no subcategories, no adapter is set, the grid stays empty and the
		// start target is never used.
		if (subcategories != null) {
			val adapter = VideoCategoriesVerticalAdapter(view.context, subcategories, this)
			rvStyles.adapter = adapter

			// once the list is laid out, open the requested subcategory if any
			rvStyles.post {
				// The outer post waits for the pending layout pass; the extra 500 ms delay runs on
				// the fragment's view, so nothing runs if that view is already gone.
				this.view?.postDelayed({
					// Skips the work when the fragment has been detached during the delay.
					if (isAdded) {
						targetCategoryIdOnStart?.let { categoryId ->
							val holder = rvStyles.findViewHolderForAdapterPosition(adapter.getItemPositionOf(categoryId))
							holder?.itemView?.performClick()
						}
						// Cleared even when no row was found, so the automatic open is attempted
						// only once.
						targetCategoryIdOnStart = null
					}

				}, 500)
			}
		}
	}
	// endregion

	// region ABaseFragment
	override fun getNavigationBarTitle(context: Context): String? {
		// Falls back to the base title when there is no category or no localised name.
		return categoryVO?.getLocalisedNameIfAny(context) ?: super.getNavigationBarTitle(context)
	}
	// endregion

	// region VideoCategoriesVerticalAdapter.OnClickListener
	override fun onClickCategoryItem(categoryVO: FirestoreCategoryVO) {
		// Passes this page's breadcrumb along with the tapped subcategory.
		VideoListFragment.navToThis(pageProperties?.breadcrumb, categoryVO, false)
	}
	// endregion

	// region COMPANION
	companion object {
		const val ARG_CATEGORY_VO = "category_vo"

		fun newInstance(categoryVO: FirestoreCategoryVO, pageProperties: PageProperties): HomeVideosCategoriesVerticalFragment {
			val fragment = HomeVideosCategoriesVerticalFragment()
			val args = Bundle()
			// Stored under ARG_CATEGORY_VO, the key the categoryVO getter reads back.
			args.putParcelable(ARG_CATEGORY_VO, categoryVO)
			args.putParcelable("pageProperties", pageProperties)
			fragment.arguments = args
			return fragment
		}

		fun navToThis(
				categoryVO: FirestoreCategoryVO,
				breadcrumb: ArrayList<String>? = null,
				targetCategoryIdOnStart: String? = null
		) {
			var fragment = ViewstatesFactory.makeFragment(ViewstateType.VideosCategoriesVertical, breadcrumb, categoryVO)
			(fragment as HomeVideosCategoriesVerticalFragment).targetCategoryIdOnStart = targetCategoryIdOnStart

			val event = NavigateToFragmentEvent(fragment, true, false)
			EventBus.getDefault().post(event)
		}
	}
	// endregion
}
