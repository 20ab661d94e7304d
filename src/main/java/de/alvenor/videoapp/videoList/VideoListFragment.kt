/*
 * Shows a category's videos as a grid that loads more pages as the user scrolls down. onCreate
 * takes an IVideoListAccessor from the fragment arguments and gives the view model the category's
 * default sort and filter. onCreateView then builds the grid and fetches the first batch. Later
 * pages come from loadVideos, which uses currentPage, isLoading and hasMoreData to stop
 * overlapping or useless requests. Each batch is filtered and sorted through the view model before
 * it reaches the adapter. A sort choice made in the bottom sheet comes back through
 * onActivityResult, which clears the list and fetches again. EventBus events refresh rows only
 * between onResume and onStop.
 */
package de.alvenor.videoapp.videoList

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.R
import de.alvenor.videoapp.downloads.models.DownloadsModel
import de.alvenor.videoapp.global.decorations.VideoListItemDecoration
import de.alvenor.videoapp.global.events.CategoryDataChangedEvent
import de.alvenor.videoapp.global.events.VideoDataChangedEvent
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.ActivityHelper
import de.alvenor.videoapp.global.helper.SortHelper
import de.alvenor.videoapp.global.model.videoListAccessor.IVideoListAccessor
import de.alvenor.videoapp.global.model.videoListAccessor.VideoListAccessorFactory
import de.alvenor.videoapp.global.model.vo.VideoSortVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.views.FilterAndSortBarView
import de.alvenor.videoapp.global.views.NoEntriesView
import de.alvenor.videoapp.global.widget.EmptyRecyclerView
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.GenericAlertDialogHelper
import de.alvenor.videoapp.video.bottomsheets.VideoSortBottomSheetFragment
import de.alvenor.videoapp.videoList.adapters.VideoListAdapter
import de.alvenor.videoapp.videoList.interactions.videos.AVideoItemInteractionObserver
import de.alvenor.videoapp.videoList.interactions.videos.VideoItemInteractionHandler
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * It is open so subclasses can override applySortingAndFilter, updateHeaderVisibility and
 * onDownloadsModelEvent. It is also the listener for the filter-and-sort bar's buttons.
 */
open class VideoListFragment : ABaseFragment(), FilterAndSortBarView.OnClickListener {

	private val viewModel: VideosViewModel by viewModel()
	/**
	 * pageSize is both the limit for each paged fetch and the end test: a batch shorter than 30
	 * turns hasMoreData off.
	 */
	private val pageSize = 30
	/**
	 * currentPage counts only the pages loaded through loadVideos. The first fetch in initViews
	 * leaves it at 0, so the first scroll load asks for page 1.
	 */
	private var currentPage = 0
	private var isLoading: Boolean = false
	private var hasMoreData: Boolean = true

	companion object {
		const val TAG = "VideoListFragment"
		const val VIDEO_CATEGORY_TYPE_KEY = "videoCategoryTypeKey"
		const val VIDEO_LIST_ACCESSOR_KEY = "videoListAccessorKey"

		/**
		 * The accessor and page properties are cast to Parcelable?, so a non-null argument that is
		 * not Parcelable throws ClassCastException here.
		 */
		fun newInstance(videoListAccessor: IVideoListAccessor?, pageProperties: PageProperties?): VideoListFragment {
			val fragment = VideoListFragment()
			val args = Bundle()
			args.putParcelable(VIDEO_LIST_ACCESSOR_KEY, videoListAccessor as Parcelable?)
			args.putParcelable("pageProperties", pageProperties as Parcelable?)
			fragment.arguments = args
			return fragment
		}

		/**
		 * A null category gives a null accessor. The fragment is not shown directly; a
		 * NavigateToFragmentEvent is posted for a subscriber to handle.
		 */
		fun navToThis(breadcrumb: ArrayList<String>?, categoryVO: FirestoreCategoryVO?, clearStack: Boolean) {
			val videoListAccessor = if (categoryVO != null) VideoListAccessorFactory.getAccessorForCategory(categoryVO) else null
			val fragment = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.VideoList, breadcrumb, videoListAccessor)
			EventBus.getDefault().post(NavigateToFragmentEvent(fragment, true, clearStack))
		}
	}

	protected var mNoEntriesView: NoEntriesView? = null
	protected var mRecyclerView: EmptyRecyclerView? = null
	private var mGridLayoutManager: GridLayoutManager? = null
	protected var videoListAdapter: VideoListAdapter? = null
	protected var mVideoListAccessor: IVideoListAccessor? = null
	protected var filterAndSortBarView: FilterAndSortBarView? = null
	private var topShadowView: View? = null
	private var mVideoInteractionHandler: VideoItemInteractionHandler? = null
	/**
	 * Returns at once on null or empty input. Otherwise it filters by the view model's selected
	 * categories, sorts the result in place with SortHelper and hands it to the adapter. The
	 * sorting applies to this batch only, not across pages already shown.
	 */
	protected open fun applySortingAndFilter(videoVOs: List<FirestoreVideoVO>?) {
		if (videoVOs.isNullOrEmpty()) return

		val selectedSortType = viewModel.filterSortTypes
		val selectedCategoryTypes = viewModel.filterCategories
		val sortedVideos = viewModel.filterByCategory(videoVOs, selectedCategoryTypes).toMutableList()
		SortHelper.sortVideos(sortedVideos, selectedSortType)
		videoListAdapter?.addData(viewModel, sortedVideos)
	}

	protected open fun updateHeaderVisibility(videos: List<FirestoreVideoVO>?) {
		filterAndSortBarView?.visibility = when(videos.isNullOrEmpty()) {
			true -> View.GONE
			false -> View.VISIBLE
		}
	}

	/**
	 * Reads the accessor from the arguments again instead of using mVideoListAccessor, so it also
	 * works before initRootView has run.
	 */
	protected fun getCategoryVO(): FirestoreCategoryVO? {
		return (arguments?.getParcelable(VIDEO_LIST_ACCESSOR_KEY) as IVideoListAccessor?)?.categoryVo
	}

	override fun onCreate(savedInstanceState: Bundle?) {

		super.onCreate(savedInstanceState)

		// On an early return initRootView never runs and mVideoListAccessor stays null, so
		// initViews creates no adapter and fetches nothing.
		if (ActivityHelper.switchToOnboardingActivityIfNeeded(activity)) {return}

		val accessor: IVideoListAccessor? = arguments?.getParcelable(VIDEO_LIST_ACCESSOR_KEY)

		initRootView(accessor)
	}

	private fun initRootView(videoListAccessor: IVideoListAccessor?) {
		mVideoListAccessor = videoListAccessor
		mVideoListAccessor?.initViewModel(viewModel)

		// The category type's defaults are applied after initViewModel, so they replace whatever
		// the accessor set on the view model.
		mVideoListAccessor?.categoryVo?.type?.defaultSortType?.let {
			viewModel.setFiltersSortType(it)
		}

		mVideoListAccessor?.categoryVo?.type?.defaultCategoriesFilter?.let {
			viewModel.setFilterCategories(it)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val v = inflater.inflate(R.layout.fragment_video_list, container, false)
		initViews(v)

		return v
	}

	private fun initViews(view: View) {

		mNoEntriesView = view.findViewById(R.id.noEntriesView)
		mRecyclerView= view.findViewById(R.id.videoListRecyclerView)
		filterAndSortBarView = view.findViewById(R.id.filterAndSortBarView)
		filterAndSortBarView?.setClickListener(this)
		filterAndSortBarView?.hasSortButton = true
		filterAndSortBarView?.selectedSortVO = getCategoryVO()?.type?.let { viewModel.getDefaultSortVO(it) }

		val metrics = context?.resources?.displayMetrics
		val width = metrics?.widthPixels ?: 1
		// Columns are the screen width divided by the item size, and never fewer than 1. Example:
		// 1080 px / 300 px gives 3 columns, while a 250 px screen gives 0, which is raised to 1.
		// The fallbacks of 1 avoid dividing by zero when there is no context.
		val columns = 1.coerceAtLeast(width / (context?.resources?.getDimensionPixelSize(R.dimen.list_item_size)?: 1))
		mGridLayoutManager = GridLayoutManager(context, columns, GridLayoutManager.VERTICAL, false)
		// Every position takes exactly one column, so there are no full-width rows.
		mGridLayoutManager!!.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
			override fun getSpanSize(position: Int): Int {
				return 1
			}
		}

		mRecyclerView?.apply {
			setEmptyView(view.findViewById(R.id.noEntriesView))
			setLoadingDisplayView(view.findViewById(R.id.loadingDisplayView))
			    setHasFixedSize(true)
			    clipToPadding = false
			    addItemDecoration(VideoListItemDecoration(view.context))
			    setLayoutManager(mGridLayoutManager)

			    // Without an accessor the list gets no adapter and no data.
			    if (mVideoListAccessor != null) {
				    videoListAdapter = VideoListAdapter(mVideoListAccessor?.categoryVo?.type)
				    setHasFixedSize(true)
				    setAdapter(videoListAdapter!!)
				    showProgressBar()

				    mVideoInteractionHandler = activity?.let { VideoItemInteractionHandler(it, pageProperties?.breadcrumb) }

				    // This first fetch passes no offset or limit. On success the videos go through
				    // the same filter-and-sort path as later pages, and the progress bar is
				    // hidden.
				    mVideoListAccessor?.fetchVideos(this.context)?.onSuccess({
					    setupVideos(it.result)
					    hideProgressBar()
				    })
			    }
		}

		topShadowView = view.findViewById(R.id.topShadowView)
		mRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				super.onScrolled(recyclerView, dx, dy)
				// The shadow shows whenever content is hidden above or the list is moving down.
				topShadowView?.visibility = if (recyclerView.canScrollVertically(-1) || dy > 0) View.VISIBLE else View.GONE

				// load next page if the bottom is reached
				val layoutManager = recyclerView.layoutManager as LinearLayoutManager
				val totalItem = layoutManager.itemCount
				val lastVisible = layoutManager.findLastVisibleItemPosition()
				// Loads the next page once 7 or fewer items remain below the last visible one
				// while scrolling down. Example: 30 items with item 22 last visible gives 30-22-1
				// = 7, so page 1 is requested.
				if ((totalItem - lastVisible - 1) <= 7 && dy > 0) loadVideos(currentPage + 1)
			}
		})
	}

	private fun loadVideos(page: Int) {
		// This guard drops the many scroll callbacks that arrive while a load is running, or after
		// the last short page.
		if (context == null || !hasMoreData || isLoading) return

		isLoading = true
		// Example: page 2 gives offset 60 and asks for up to 30 videos.
		val offset = page * pageSize

		mRecyclerView?.setFooterLoadingVisibility(true)
		// continueWith runs on failure as well as on success, so the footer spinner is always
		// hidden again.
		mVideoListAccessor?.fetchVideos(context!!, offset, pageSize)?.continueWith {
			mRecyclerView?.setFooterLoadingVisibility(false)
			val videos = it.result

			// A failed load shows an error dialog and clears isLoading, but leaves currentPage as
			// it is, so the next scroll asks for the same page again.
			when (it.isFaulted) {
				true -> {
					GenericAlertDialogHelper.showErrorAlertDialog(context!!,
						context!!.getString(R.string.forced_logout_error_text))
					isLoading = false
				}
				false -> {
					// A short batch means the source is used up, so later scrolls do nothing until
					// a sort change sets hasMoreData back to true.
					if (videos.size < pageSize) hasMoreData = false
					setupVideos(videos)
					// currentPage moves forward only after a successful batch has been added.
					currentPage++
					isLoading = false
				}
			}
		}
	}

	private fun setupVideos(videos: List<FirestoreVideoVO>?) {
			applySortingAndFilter(videos)
			updateHeaderVisibility(videos)
	}

	/**
	 * Only a confirmed result carrying data from the sort bottom sheet is handled here; any other
	 * result is ignored.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

		if (context == null) {
			return
		}
		if (requestCode == VideoSortBottomSheetFragment.REQUEST_CODE_SELECT_SORT_VO
			&& resultCode == Activity.RESULT_OK
			&& data != null) {

			// The old rows are cleared at once so the newly sorted results do not mix with the old
			// order.
			if (this.isAdded) videoListAdapter?.updateData(emptyList())

			val updatedSortVO = data.getParcelableExtra<VideoSortVO>(VideoSortBottomSheetFragment.ARG_SELECTED_SORT_VO)
			if (updatedSortVO != null) {

				filterAndSortBarView?.selectedSortVO = updatedSortVO
				updatedSortVO.sortType?.let { viewModel.setFiltersSortType(it) }

				// reload videos on sort change, paging anew from the first page
				currentPage = 0
				// Paging state is reset so scrolling after the reload starts again from page 1.
				hasMoreData = true
				// The reloaded result goes only through applySortingAndFilter, so the bar's
				// visibility stays as it was.
				mVideoListAccessor?.fetchVideos(context!!)?.onSuccess({
					applySortingAndFilter(it.result)
				})
			}


		}
	}

	override fun onResume() {
		super.onResume()

		// EventBus throws when an object registers twice, so registration is checked first because
		// onResume can run again without onStop in between.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this)
		}

		videoListAdapter?.registerVideoItemInteractionObserver(mVideoInteractionHandler as AVideoItemInteractionObserver)
	}

	override fun onStop() {
		// This pairs with the registration in onResume, so events are not delivered while the
		// fragment is stopped.
		EventBus.getDefault().unregister(this)
		videoListAdapter?.unregisterVideoItemInteractionObserver(mVideoInteractionHandler as AVideoItemInteractionObserver)
		super.onStop()
	}

	/**
	 * Redraws every row; the event's own content is not read.
	 */
	protected fun handleFavoriteStatusChangeEvent(event: VideoDataChangedEvent) {
		videoListAdapter?.notifyDataSetChanged()
	}

	/**
	 * The sort options depend on the category type, and the current selection is passed so the
	 * sheet can mark it. onActivityResult handles the sheet's REQUEST_CODE_SELECT_SORT_VO result.
	 */
	override fun onClickSortButton() {
		var filteredSortVOs: ArrayList<VideoSortVO>?

		(arguments?.getParcelable(VIDEO_LIST_ACCESSOR_KEY) as IVideoListAccessor?)?.apply {
			this.categoryVo?.type?.let { videoCategoryType ->
				filteredSortVOs = viewModel.getFilteredVideoSortVOsFor(videoCategoryType)
				filteredSortVOs?.let {
					VideoSortBottomSheetFragment.navToThis(this@VideoListFragment, null, it, filterAndSortBarView?.selectedSortVO)
				}
			}
		}
	}

	override fun getNavigationBarTitle(context: Context): String {
		// Uses the category's localised name, or an empty title when there is no accessor or no
		// category.
		return (arguments?.getParcelable(VIDEO_LIST_ACCESSOR_KEY) as IVideoListAccessor?)?.categoryVo?.getLocalisedNameIfAny(context) ?: ""
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onVideoDataChangedEvent(event: VideoDataChangedEvent) {
		handleFavoriteStatusChangeEvent(event)
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun handleDataChangeEvent(event: CategoryDataChangedEvent) {
		if (context == null) {
			return
		}
		// Events for other category types are ignored. For a match, only the videos whose ids are
		// in the event are fetched and passed through the filter-and-sort path.
		if (event.categoryType == mVideoListAccessor?.categoryVo?.type) {
			mVideoListAccessor?.let {accessor ->
				accessor.fetchVideos(context!!, event.parsedData.videoIds as List<Int>)?.onSuccess({
						applySortingAndFilter(it.result)
				})
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	open fun onDownloadsModelEvent(event: DownloadsModel.DownloadsModelEvent) {
		if (event.type != null) {
			// Only batch download status updates refresh a video's row; every other event type is
			// ignored.
			when (event.type) {
				DownloadsModel.DownloadsModelEvent.Type.UPDATE_BY_DOWNLOAD_BATCH_STATUS -> videoListAdapter?.updateDataForVideo(event.videoVO)

				else -> {
				}
			}
		}
	}
}
