/*
 * Shows a paged grid of video results for either a category filter or a text search, backed by the
 * shared FilterAndSearchViewModel. navToThis builds the fragment through ViewstatesFactory with an
 * optional category accessor, then posts a navigation event. onCreate reads the accessor and the
 * search flag back from the arguments and seeds the sort and category defaults. onViewCreated
 * builds the grid and fills it with the view model's latest matches. Between onResume and onPause,
 * EventBus events push new results into the adapter, scrolling near the end pages in more results
 * through loadVideos, and the sort menu resets paging and reruns the search or filter.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.downloads.models.DownloadsModel
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.decorations.VideoListItemDecoration
import de.alvenor.videoapp.global.events.SearchBarChangedEvent
import de.alvenor.videoapp.global.events.VideoDataChangedEvent
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.events.navigation.UpdateNavigationTitleEvent
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.model.videoListAccessor.IVideoListAccessor
import de.alvenor.videoapp.global.model.videoListAccessor.VideoListAccessorFactory
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.searchFilters.data.dataModel.SearchSortBy
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchRequestStartedEvent
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchUpdatedEvent
import de.alvenor.videoapp.global.searchFilters.events.OnFilterUpdateSubmittedEvent
import de.alvenor.videoapp.global.searchFilters.views.NotificationFab
import de.alvenor.videoapp.global.searchFilters.views.adapter.SearchResultAdapter
import de.alvenor.videoapp.global.searchFilters.views.bottom_sheet.SelectionDialog
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.global.views.LoadingDisplayView
import de.alvenor.videoapp.global.views.NoEntriesView
import de.alvenor.videoapp.global.widget.EmptyRecyclerView
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.GenericAlertDialogHelper
import de.alvenor.videoapp.videoList.interactions.videos.AVideoItemInteractionObserver
import de.alvenor.videoapp.videoList.interactions.videos.VideoItemInteractionHandler
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.compat.ViewModelCompat
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent

class ResultFragment : ABaseFragment() {

  companion object {
    const val TAG: String = "SearchResultFragment"

    private const val VIDEO_LIST_ACCESSOR_KEY = "videoListAccessorKey"
    private const val IS_SEARCH_MODE_KEY = "isSearchMode"
    /**
     * Stores the accessor and page properties in the arguments, and either may be null. onCreate
     * reads the accessor back from here, while the search flag is written separately by navToThis.
     */
    fun newInstance(videoListAccessor: IVideoListAccessor?, pageProperties: PageProperties?): ResultFragment {
      val fragment = ResultFragment()
      val bundle = Bundle()
      bundle.putParcelable(VIDEO_LIST_ACCESSOR_KEY, videoListAccessor)
      bundle.putParcelable("pageProperties", pageProperties)
      fragment.arguments = bundle
      return fragment
    }

    fun navToThis(
      isSearch: Boolean,
      addToBackStack: Boolean = true,
      categoryVO: FirestoreCategoryVO?,
      clearBackStack: Boolean = true
    ) {

      // An accessor exists only for a category. Without one, initViews creates no interaction
      // handler, so no item observer is registered on resume.
      val iVideoListAccessor = if (categoryVO != null) {
        VideoListAccessorFactory.getAccessorForCategory(categoryVO)
      } else {
        null
      }
      // The cast throws ClassCastException if the factory returns another fragment type for
      // ResultScreen.
      val target = ViewstatesFactory.makeFragment(
        ViewstatesFactory.ViewstateType.ResultScreen,
        null,
        iVideoListAccessor
      ) as ResultFragment
      // isSearchMode is set on the created instance and kept in the arguments bundle.
      target.isSearchMode = isSearch
      // Keeping the flag in the arguments lets onCreate restore it when the fragment is recreated
      // from its arguments, not only on this instance.
      target.arguments?.putBoolean(IS_SEARCH_MODE_KEY, isSearch)

      EventBus.getDefault().post(
        NavigateToFragmentEvent(
          target,
          addToBackStack,
          clearBackStack
        )
      )
    }
  }

  // ////////////////////////////////////////////////////////////////////////// PROPERTIES //

  private var mVideoListAccessor: IVideoListAccessor? = null
  /**
   * Assigned only in initViews and only when an accessor was given. onResume and onPause use it as
   * the adapter's interaction observer.
   */
  private var mVideoInteractionHandler: VideoItemInteractionHandler? = null

  /**
   * Guards loadVideos against a second request while one is still in flight, and is cleared in
   * both the success and fault branches.
   */
  private var isLoading = false
  /**
   * Counts pages appended by loadVideos. The first screen comes from latestVideoMatches, so the
   * first scroll load asks for page 1, which is offset 30 with pageSize 30.
   */
  private var currentPage = 0

  var isSearchMode = false

  private val pageSize = 30
  /**
   * Set to false once a page returns fewer than pageSize items, and set back to true only by a
   * sort change.
   */
  private var hasMoreData = true
  private val filterAndSearchViewModel: FilterAndSearchViewModel by viewModel()
  private val videosViewModel: VideosViewModel by viewModel()
  private val trackingHelper: TrackingHelper by KoinJavaComponent.inject(TrackingHelper::class.java)

  /**
   * Lazy VideosViewModel used by initRootView for the accessor setup and filter defaults, while
   * videosViewModel is the one handed to the adapter.
   */
  private val viewModel: Lazy<VideosViewModel> = ViewModelCompat.viewModel(this, VideosViewModel::class.java)
  private var topShadowView: View? = null

  // ////////////////////////////////////////////////////////////////////////// LIFECYCLE ////

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // retrieve relevant instance vars from params
    val videoListAccessor = arguments?.getParcelable<IVideoListAccessor>(
      VIDEO_LIST_ACCESSOR_KEY
    )
    // The current field value is the default, so if the arguments are missing or lack the key,
    // whatever navToThis set on the instance is kept.
    isSearchMode = arguments?.getBoolean(IS_SEARCH_MODE_KEY, isSearchMode) ?: isSearchMode

    // Runs before any view exists, so it only touches view model state.
    initRootView(videoListAccessor)
  }

  private fun initRootView(videoListAccessor: IVideoListAccessor?) {
    mVideoListAccessor = videoListAccessor
    // The accessor sets up the view model first. The category type's default sort and category
    // filter are applied after it, so for those two settings the defaults are what remain.
    mVideoListAccessor?.initViewModel(viewModel.value)
    videoListAccessor?.categoryVo?.type?.defaultSortType?.let {
      viewModel.value.setFiltersSortType(it)
    }

    videoListAccessor?.categoryVo?.type?.defaultCategoriesFilter?.let {
      viewModel.value.setFilterCategories(it)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.layout_search_results, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    initViews()

    // No adapter is attached yet, so refreshData creates a new SearchResultAdapter with the full
    // list instead of appending.
    refreshData(filterAndSearchViewModel.latestVideoMatches)
  }

  override fun onResume() {
    super.onResume()
    // EventBus throws if the same subscriber is registered twice, so the check keeps repeated
    // resumes safe. onPause undoes this.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this)
    }

    val resultsRV: EmptyRecyclerView? = view?.findViewById(R.id.rv_search_results)
    val sortByMenuLayout: ConstraintLayout? = view?.findViewById(R.id.sort_by_container)
    // The observer is registered here and unregistered in onPause, so item interactions are
    // handled only while the fragment is resumed.
    val adapter = resultsRV?.adapter as? SearchResultAdapter
    (mVideoInteractionHandler as? AVideoItemInteractionObserver)?.let {
      adapter?.registerVideoItemInteractionObserver(it)
    }

    initNavigationBarTitle()

    // Overrides the item-count based visibility set in initViews, so in search mode the sort menu
    // stays hidden.
    if (isSearchMode) {
      sortByMenuLayout?.visibility = View.GONE
    } else {
      sortByMenuLayout?.visibility = View.VISIBLE
    }
    // Posting defers the focus request until after the pending layout pass, when the list can take
    // focus.
    resultsRV?.post {
      resultsRV.requestFocus()
    }
  }

  override fun onPause() {
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this)
    }
    val resultsRV: EmptyRecyclerView? = view?.findViewById(R.id.rv_search_results)
    val adapter = resultsRV?.adapter as? SearchResultAdapter
    (mVideoInteractionHandler as? AVideoItemInteractionObserver)?.let {
      adapter?.unregisterVideoItemInteractionObserver(it)
    }
    super.onPause()
  }

  // ////////////////////////////////////////////////////////////////////////// EVENTS ///////

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onSearchBarEventChanged(event: SearchBarChangedEvent) {
    // Only the visible fragment reacts, so a hidden but resumed instance does not reset the search
    // or go back.
    if (isVisible) {
      when (event.eventKey) {
        SearchBarChangedEvent.SearchBarChangedEventKey.isCollapsed -> {
          // Collapsing the search bar clears the search state before leaving this screen.
          filterAndSearchViewModel.resetSearch()
          activity?.onBackPressed()
        }
        SearchBarChangedEvent.SearchBarChangedEventKey.isSubmitted -> {
          // Blank submissions are ignored, so a search is neither run nor tracked for
          // whitespace-only text.
          if (event.text.isNotBlank()) {
            filterAndSearchViewModel.performTextualSearch(requireContext(), event.text, false)
            trackingHelper.trackMixpanelEvent(
              "Video search",
              filterAndSearchViewModel.submittedFilters
            )
          }
        }
        else -> {}
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onFilterVideosModelEvent(event: OnFilterOrSearchRequestStartedEvent) {

  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onFilterVideosModelEvent(event: OnFilterUpdateSubmittedEvent) {
    // refreshData appends when an adapter already exists, so this adds latestVideoMatches to what
    // is shown rather than replacing it.
    if (isVisible) {
      refreshData(filterAndSearchViewModel.latestVideoMatches)
      setIsLoading(false)
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onFilterVideosModelEvent(event: OnFilterOrSearchUpdatedEvent) {
    // Uses isAdded rather than isVisible, so results still arrive while the fragment is attached
    // but hidden. Null videos skip the refresh but still clear the loading indicator.
    if (isAdded) {
      event.videos?.let {
        refreshData(it)
      }
      setIsLoading(false)
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onVideoDataChangedEvent(event: VideoDataChangedEvent) {
    // After appending, a full redraw refreshes favorite state on items that are already bound.
    if (isVisible) {
      refreshData(filterAndSearchViewModel.latestVideoMatches)
      handleFavoriteStatusChangeEvent()
      setIsLoading(false)
    }
  }

  // ////////////////////////////////////////////////////////////////////////// METHODS //

  private fun loadVideos(page: Int) {
    // Does nothing without a context, when the last page has been reached, or while a load is
    // running.
    val ctx = context
    if (ctx == null) {
      return
    } else if (hasMoreData && !isLoading) {
      val recyclerView: EmptyRecyclerView? = view?.findViewById(R.id.rv_search_results)
      isLoading = true
      // The page number becomes an item offset. For example, page 2 with pageSize 30 starts at
      // item 60.
      val offset = page * pageSize
      recyclerView?.setFooterLoadingVisibility(true)
      filterAndSearchViewModel.submitFilters(this.requireContext(), isSearchMode, offset, pageSize).continueWith {
        recyclerView?.setFooterLoadingVisibility(false)
        val videos = it.result

        // On failure, an error dialog is shown and only isLoading is cleared, so hasMoreData stays
        // true and the next qualifying scroll retries.
        if (it.isFaulted) {
          val errorText = context?.getString(R.string.forced_logout_error_text)
          GenericAlertDialogHelper.showErrorAlertDialog(
            context!!,
            errorText
          )
          isLoading = false
        } else {
          // A page shorter than pageSize is taken as the last one. After that, scroll triggers do
          // nothing until a sort change fetches the first page again.
          if (videos.size < pageSize) {
            // For example, a page of 12 results against pageSize 30 marks the end of the data.
            hasMoreData = false
          }

          refreshData(videos)
          // Advanced only after a successful page, so the next scroll requests the following
          // offset.
          currentPage++

          // Reset loading status
          isLoading = false
        }
      }
    }
  }

  private fun initViews() {
    val recyclerView: EmptyRecyclerView? = view?.findViewById(R.id.rv_search_results)

    val noEntriesView: NoEntriesView? = view?.findViewById(R.id.no_entry_view)
    val sortByMenuLayout: ConstraintLayout? = view?.findViewById(R.id.sort_by_container)
    val sortBy: TextView? = view?.findViewById(R.id.tv_sort_by)

    // Default empty-state texts. In search mode the subline is replaced below with one built from
    // the keywords.
    noEntriesView?.noEntriesHeadline = getString(R.string.search_filter_no_entries_headline)
    noEntriesView?.noEntriesSubline = getString(R.string.search_filter_no_entries_subline)
    noEntriesView?.button?.setOnClickListener {
      videosViewModel.showVideoCategoriesScreen(
          pageProperties?.breadcrumb
      )
    }
    if (!isSearchMode) {
      // The filter button is tied to list scrolling only in filter mode.
      NotificationFab.initFabInScrollableView(recyclerView, (activity as? MainActivity)?.mFilterBtn)
    } else {
      val noEntriesHtml =
        String.format(getString(R.string.search_no_entries_subline), filterAndSearchViewModel.searchKeywords)
      val text: Spanned =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
          Html.fromHtml(noEntriesHtml, Html.FROM_HTML_MODE_COMPACT)
        } else {
          Html.fromHtml(noEntriesHtml)
        }
      // toString drops the spans from the parsed HTML, so only the plain text with the keywords
      // reaches the empty view.
      noEntriesView?.noEntriesSubline = text.toString()
    }

    sortByMenuLayout?.setOnClickListener {
      it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
      showSortByMenu(filterAndSearchViewModel.searchSortBy.toMutableList(), filterAndSearchViewModel.searchSortBySubmitted)
    }

    // Integer division of screen width by item size, with a minimum of 1. For example, 1080 px /
    // 300 px gives 3 columns, and an item wider than the screen gives 0, which is raised to 1.
    val numColumns: Int =
      (requireContext().resources.displayMetrics.widthPixels / requireContext().resources.getDimensionPixelSize(R.dimen.list_item_size)).coerceAtLeast(
        1
      )
    val gridLayoutManager = GridLayoutManager(context, numColumns, RecyclerView.VERTICAL, false)
    // Every item takes exactly one column, so no row holds a full-width item.
    gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
      override fun getSpanSize(position: Int): Int {
        return 1
      }
    }

    if (recyclerView != null) {
      recyclerView.setEmptyView(noEntriesView)
      recyclerView.setHasFixedSize(true)
      recyclerView.setClipToPadding(false)
      recyclerView.addItemDecoration(VideoListItemDecoration(recyclerView.context))
      recyclerView.layoutManager = gridLayoutManager
      recyclerView.setHasFixedSize(true)
    }

    // ////////////////////////////////////////////////////////////////////////// SORT BY /////

    filterAndSearchViewModel.searchSortBySubmitted.firstOrNull()?.let {
      sortBy?.text = it.label
    }

    topShadowView = view?.findViewById(R.id.topShadowView)

    recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // The shadow shows whenever the list is not at its top or is moving down.
        topShadowView?.visibility = if (recyclerView.canScrollVertically(-1) || dy > 0) View.VISIBLE else View.GONE

        // The cast holds because GridLayoutManager extends LinearLayoutManager.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val totalItemCount = layoutManager.itemCount
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        // Load the next page when close to the end of the list
        if (totalItemCount - lastVisibleItem - 1 <= 7 && dy > 0) {
          // Fires only on downward scroll with at most 7 items left below the last visible one.
          // For example, with 60 items and the last visible at 53, 60 - 53 - 1 = 6 triggers a
          // load.
          loadVideos(currentPage + 1)
        }
      }
    })

    // The interaction handler exists only when a list accessor was passed. Without one, the
    // observer calls in onResume and onPause are skipped.
    if (mVideoListAccessor != null) {
      mVideoInteractionHandler = VideoItemInteractionHandler(requireActivity(), pageProperties?.breadcrumb)
    }

    // On first creation no adapter is attached yet, so null == 0 is false and the menu is shown.
    // onResume then sets it by mode.
    sortByMenuLayout?.visibility =
      if (recyclerView?.adapter?.itemCount == 0) View.GONE else View.VISIBLE
  }

  /**
   * The first call creates the adapter with the full list and hides the progress bar. Every later
   * call appends through addData, so callers wanting a fresh list must clear the adapter first, as
   * the sort menu does.
   */
  private fun refreshData(videos: List<FirestoreVideoVO>) {
    val recyclerView: EmptyRecyclerView? = view?.findViewById(R.id.rv_search_results)
    if (recyclerView?.adapter is SearchResultAdapter) {
      (recyclerView.adapter as? SearchResultAdapter)?.addData(videosViewModel, videos)
    } else {
      val adapter = SearchResultAdapter()
      adapter.updateData(videosViewModel, videos)
      recyclerView?.adapter = adapter
      recyclerView?.hideProgressBar()
    }
  }

  /**
   * Opens a selection dialog over the given options. Choosing one replaces the submitted sort,
   * clears the list, resets paging and reruns the current query.
   */
  private fun showSortByMenu(list: MutableList<SearchSortBy>, selectedItems: MutableList<SearchSortBy>) {
    val activity: FragmentActivity? = activity
    if (activity != null) {
      val resultsRV: EmptyRecyclerView? = view?.findViewById(R.id.rv_search_results)
      val onClickListener =
        object : SelectionDialog.OnItemClickListener {
          override fun onViewClicked(v: View, position: Int) {
            val sortBy: TextView = requireView().findViewById(R.id.tv_sort_by)
            v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // Positions outside the list are ignored, so nothing is reset or reloaded.
            if (list.size > position) {
              setIsLoading(true)
              // The submitted sort always holds exactly one entry after a choice.
              filterAndSearchViewModel.searchSortBySubmitted.clear()
              filterAndSearchViewModel.searchSortBySubmitted.add(list[position])
              sortBy.text = list[position].label
              val adapter = resultsRV?.adapter as? SearchResultAdapter
              // Clearing the adapter and resetting currentPage and hasMoreData lets the refetched
              // results fill an empty list, and lets scroll paging start again from page 1.
              adapter?.updateData(listOf())
              currentPage = 0
              hasMoreData = true
              if (isSearchMode) {
                filterAndSearchViewModel.performTextualSearch(
                  requireContext(), filterAndSearchViewModel
                    .searchKeywords, false
                )
                  .continueWith {
                    // Only failure or cancellation clears the loading indicator here. On success
                    // it stays on, and the result event handlers above are the code that clears
                    // it.
                    if (isVisible &&
                      (it.isFaulted || it.isCancelled)
                    ) {
                      setIsLoading(false)
                    }
                  }
              } else {
                // Uses the two-argument submitFilters, unlike the offset and page-size form used
                // by loadVideos.
                filterAndSearchViewModel.submitFilters(activity, false).continueWith {
                  if (isVisible &&
                    (it.isFaulted || it.isCancelled)
                  ) {
                    setIsLoading(false)
                  }
                }
              }
            }
          }
        }

      // Each option is paired with whether the current selection contains it, so the dialog can
      // show it as checked.
      val selectableItemList: List<Pair<Boolean, String>> = list.map { Pair(selectedItems.contains(it), it.label) }

      SelectionDialog(
        activity,
        onClickListener,
        selectableItemList
      )
        .show()
    }
  }

  /**
   * Public and has no effect once the view or the loading view is gone.
   */
  fun setIsLoading(value: Boolean) {
    val loadingView: LoadingDisplayView? = view?.findViewById(R.id.loading_display_view)
    loadingView?.setLoading(value)
  }

  /**
   * Switches the activity's top bar into title mode by showing the title and hiding the search
   * bar, its background and the logo.
   */
  private fun initNavigationBarTitle() {
    val activity = activity as? MainActivity
    if (activity != null) {
      val currentPageTitle = getNavigationBarTitle(activity)
      val titleTextView: TextView? = activity.findViewById(R.id.titleTextView)
      val searchBar: View? = activity.findViewById(R.id.search_bar)
      val analyticsSearchBarBackground: View? =
        activity.findViewById(R.id.view_search_bar_background)
      val logoImageView = activity.findViewById<View>(R.id.logoImageView)

      titleTextView?.visibility = View.VISIBLE
      searchBar?.visibility = View.GONE
      analyticsSearchBarBackground?.visibility = View.GONE
      logoImageView?.visibility = View.GONE

      // The title event, icon update and button visibility run after 400 ms. If the view is
      // already gone, nothing is scheduled.
      view?.postDelayed(
        {
          EventBus.getDefault().post(UpdateNavigationTitleEvent(currentPageTitle))
          activity.mNavigationHandler?.updateNavigationIcon()

          if (!isSearchMode) {
            val resultsRV: EmptyRecyclerView? = view?.findViewById(R.id.rv_search_results)
            // Update Fab visibility only on empty state or not
            (this@ResultFragment.activity as? MainActivity)?.setFabVisibility(if (resultsRV?.adapter?.itemCount == 0) View.GONE else View.VISIBLE)
          }
        },
        400
      )
    }
  }

  /**
   * Picks the search or the result title according to the mode flag.
   */
  override fun getNavigationBarTitle(context: Context): String {
    return if (isSearchMode) {
      context.getString(R.string.title_result_search_screen)
    } else {
      context.getString(R.string.title_result_screen)
    }
  }

  /**
   * Redraws every bound item, because the change may affect any visible row.
   */
  private fun handleFavoriteStatusChangeEvent() {
    val resultsRV: EmptyRecyclerView? = view?.findViewById(R.id.rv_search_results)
    (resultsRV?.adapter as? SearchResultAdapter)?.notifyDataSetChanged()
  }

  /**
   * Unlike the other handlers, this one has no visibility check. It updates a single video's item
   * on batch status changes and ignores every other event type.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onDownloadsModelEvent(event: DownloadsModel.DownloadsModelEvent) {
    val searchResultsRecyclerView: EmptyRecyclerView? = view?.findViewById(R.id.rv_search_results)

    when (event.type) {
      DownloadsModel.DownloadsModelEvent.Type.UPDATE_BY_DOWNLOAD_BATCH_STATUS -> {
        (searchResultsRecyclerView?.adapter as? SearchResultAdapter)?.updateDataForVideo(event.videoVO)
      }
      else -> {}
    }
  }
}
