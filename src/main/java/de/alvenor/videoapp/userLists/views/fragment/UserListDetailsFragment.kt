/*
 * Shows the videos of one user list, or of the favourites list marked by id -1, in a grid, and
 * lets the user reorder, sort, rename, delete and act on single videos. The arguments written by
 * navToThis or newInstance are read back in onCreate. onResume registers with EventBus and calls
 * refreshVideosLists, which turns a server response, a favourites fetch or a locally sorted list
 * into UserListItem entries and then calls initViews. initViews resolves those ids to Firestore
 * videos, pairs them in list order and hands them to UserListDetailsAdapter, allowing drag
 * reordering only for ordinary lists in server order. The fields userListsResponse and sortType
 * are shared by the menu, the sort bar and the dialogs, and sortType must be set before initViews
 * runs because it picks drag or favourite mode.
 */
package de.alvenor.videoapp.userLists.views.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.R
import de.alvenor.videoapp.downloads.models.DownloadsModel
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.command.video.DownloadVideoCommand
import de.alvenor.videoapp.global.command.video.ShareVideoCommand
import de.alvenor.videoapp.global.decorations.VideoListItemDecoration
import de.alvenor.videoapp.global.events.FavoritesListChangedEvent
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.events.navigation.UpdateNavigationTitleEvent
import de.alvenor.videoapp.global.extensions.getReadableMessage
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.MessageBannerHelper
import de.alvenor.videoapp.global.helper.SortHelper
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.global.model.videoListAccessor.IVideoListAccessor
import de.alvenor.videoapp.global.model.videoListAccessor.VideoListAccessorFactory
import de.alvenor.videoapp.global.model.vo.VideoSortVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.searchFilters.views.bottom_sheet.SelectionDialog
import de.alvenor.videoapp.global.services.firestore.FirestoreVideoService
import de.alvenor.videoapp.global.services.firestore.IFirestoreVideoService
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.global.views.FilterAndSortBarView
import de.alvenor.videoapp.global.views.LoadingDisplayView
import de.alvenor.videoapp.global.views.NoEntriesView
import de.alvenor.videoapp.global.widget.EmptyRecyclerView
import de.alvenor.videoapp.home.viewModel.HomeViewModel
import de.alvenor.videoapp.programs.viewModel.ProgramViewModel
import de.alvenor.videoapp.userLists.data.dataModel.UserListItem
import de.alvenor.videoapp.userLists.data.network.UserListItemReorderRequest
import de.alvenor.videoapp.userLists.data.network.UserListItemsResponse
import de.alvenor.videoapp.userLists.viewModel.UserListsViewModel
import de.alvenor.videoapp.userLists.views.adapter.UserListDetailsAdapter
import de.alvenor.videoapp.userLists.views.bottomMenu.ListSelectionBottomSheetMenu
import de.alvenor.videoapp.userLists.views.helpers.ItemTouchHelperAdapterListener
import de.alvenor.videoapp.userLists.views.helpers.ItemTouchHelperCallback
import de.alvenor.videoapp.userLists.views.helpers.OnListItemDragListener
import de.alvenor.videoapp.video.bottomsheets.VideoDetailsBottomSheetFragment
import de.alvenor.videoapp.videoList.adapters.BaseVideoListAdapter
import de.alvenor.videoapp.videoList.interactions.videos.AVideoItemInteractionObserver
import de.alvenor.videoapp.videoList.interactions.videos.VideoItemInteractionHandler
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent

/**
 * Implements the adapter's click listener so that a tap on a video's options indicator opens the
 * per-video options dialog.
 */
class UserListDetailsFragment : ABaseFragment(), UserListDetailsAdapter.OnItemClickListener {
	
	companion object {
		const val TAG = "UserListDetailsFragment"
		/**
		 * Public key that is also used as the prefix of breadcrumb entries of the form
		 * "user-list-id:<id>", added by the empty view's button.
		 */
		const val ARG_LIST_ID = "user-list-id"
		private const val ARG_BOOKMARKS_LIST = "BookmarksListResponse"
		private const val ARG_CATEGORY_VO = "CategoryVO"
		
		/**
		 * Builds the fragment through ViewstatesFactory. When the result is a
		 * UserListDetailsFragment, it sets the fields directly and also writes them into the
		 * arguments bundle, so that onCreate can read them back. It then posts
		 * NavigateToFragmentEvent so the host performs the transaction. If the factory returns
		 * another type, the event is still posted, with no arguments set.
		 */
		fun navToThis(userListItems: UserListItemsResponse, breadcrumb: ArrayList<String>? = null, baseCategoryVO: FirestoreCategoryVO? = null, createdPlace: String?) {
			// An accessor exists only when a base category is given; with null, onCreate skips the
			// view model setup.
			val videoListAccessor = baseCategoryVO?.let { VideoListAccessorFactory.getAccessorForCategory(it) }
			val fragment = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.UserListDetails, breadcrumb, videoListAccessor)
			(fragment as? UserListDetailsFragment)?.also { instance ->
				instance.userListsResponse = userListItems
				instance.favoriteCategoryVO = baseCategoryVO
				instance.videoListAccessor = videoListAccessor
				val args = instance.arguments ?: Bundle()
				// The PageProperties placed by the factory get the tracking parameter; if the
				// factory set none, null is put back.
				val pageProperties = args.getParcelable<PageProperties>("pageProperties")
				pageProperties?.pageViewTrackingParam = createdPlace
				args.putParcelable("pageProperties", pageProperties)
				// Casting to a nullable Parcelable lets null through, but a non-null accessor that
				// is not Parcelable throws ClassCastException here.
				args.putParcelable("videoListAccessorKey", videoListAccessor as Parcelable?)
				// onCreate casts this entry to a non-null UserListItemsResponse, so it must be
				// present before onCreate runs.
				args.putParcelable(ARG_BOOKMARKS_LIST, userListItems)
				args.putParcelable(ARG_CATEGORY_VO, baseCategoryVO)
				instance.arguments = args
			}
			EventBus.getDefault().post(NavigateToFragmentEvent(fragment, true, false))
		}
		
		/**
		 * Fills only the accessor and page properties keys, which are the same keys navToThis
		 * writes and onCreate reads.
		 */
		fun newInstance(videoListAccessor: IVideoListAccessor?, pageProperties: PageProperties): UserListDetailsFragment {
			return UserListDetailsFragment().apply {
				arguments = Bundle().apply {
					putParcelable("videoListAccessorKey", videoListAccessor as Parcelable?)
					putParcelable("pageProperties", pageProperties)
				}
			}
		}

		/**
		 * Delay between two bottom sheet dialogs
		 */
		const val delayBetweenToBottomSheetDialogsInMs = 300L
	}
	
	// region Members

	private var mItemTouchHelper: ItemTouchHelper? = null
	/**
	 * Recreated on every initViews and registered on that call's new adapter; onStop unregisters
	 * it from whichever adapter is set.
	 */
	private var mVideoInteractionHandler: VideoItemInteractionHandler? = null
	/**
	 * Created once and then reused, so the showInfoBoxInManyColumns value from the first initViews
	 * call stays in effect.
	 */
	private var recyclerViewItemDecorator: VideoListItemDecoration? = null
	/**
	 * Kept so that each initViews call can remove the previous listener before adding a new one,
	 * which stops listeners from piling up.
	 */
	private var scrollListener: RecyclerView.OnScrollListener? = null

	/**
	 * Holds the list id, title and item ids. For ordinary lists its items are cleared and refilled
	 * in place; for favourites the whole object is replaced.
	 */
	private var userListsResponse: UserListItemsResponse? = null
	private var favoriteCategoryVO: FirestoreCategoryVO? = null
	/**
	 * Used only on the favourites path, to fetch that list's videos.
	 */
	private var videoListAccessor: IVideoListAccessor? = null

	private val homeViewModel: HomeViewModel by viewModel()
	private val userListsViewModel: UserListsViewModel by viewModel()
	private val videosViewModel: VideosViewModel by viewModel()
	private val programViewModel: ProgramViewModel by viewModel()

	/**
	 * Resolved lazily through Koin on first use, like the other KoinJavaComponent.inject fields.
	 */
	private val connectivityModel: IConnectivityModel by KoinJavaComponent.inject(IConnectivityModel::class.java)

	/**
	 * ServerDelivered means the server's order, and it is the only mode in which drag reordering
	 * is attached for ordinary lists.
	 */
	private var sortType: VideoSortVO.SortBy = VideoSortVO.SortBy.ServerDelivered
	
	private val internationalisationManager: InternationalizationManager by KoinJavaComponent.inject(InternationalizationManager::class.java)
	/**
	 * Looked up by the interface class but typed as the concrete class, so the bound instance must
	 * be a FirestoreVideoService.
	 */
	private val firestoreVideoService: FirestoreVideoService by KoinJavaComponent.inject(IFirestoreVideoService::class.java)

	// endregion

	// region View Lifecycle
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Needed so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true)

		// The non-null cast throws if the bookmarks entry is missing from the arguments.
		val bookmarksList = requireArguments().getParcelable(ARG_BOOKMARKS_LIST) as UserListItemsResponse
		userListsResponse = bookmarksList
		favoriteCategoryVO = requireArguments().getParcelable(ARG_CATEGORY_VO) as FirestoreCategoryVO?

		videoListAccessor = requireArguments().getParcelable<Parcelable>("videoListAccessorKey") as IVideoListAccessor?
		videoListAccessor?.also { accessor ->
			accessor.initViewModel(videosViewModel)
			// When the accessor's category has a type, that type's default sort and default
			// category filter seed the videos view model before anything is fetched.
			accessor.categoryVo?.type?.also { type ->
				videosViewModel.setFiltersSortType(type.defaultSortType)
				videosViewModel.setFilterCategories(type.defaultCategoriesFilter)
			}
		}
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.layout_user_list_details_fragment, container, false)

		// This progress bar stays visible until setIsLoading(false) hides it.
		view.findViewById<EmptyRecyclerView>(R.id.rv_user_list_details)?.showProgressBar()
		return view
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// Sets the starting sort: server order for ordinary lists, Newest for favourites.
		// refreshVideosLists resets it only on the ordinary-list path.
		super.onViewCreated(view, savedInstanceState)
		// the favourites list is identified by the id -1
		sortType = if(userListsResponse?.id != -1) VideoSortVO.SortBy.ServerDelivered else VideoSortVO.SortBy.Newest
	}
	
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		// Clearing first removes entries left by other fragments; only ordinary lists get the edit
		// menu, and the favourites list gets none.
		menu.clear()
		if (userListsResponse?.id != -1) {
			inflater.inflate(R.menu.user_list_details_menu, menu)
		}
		super.onCreateOptionsMenu(menu, inflater)
	}
	
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// edit_list opens the chooser between renaming and deleting.
		return if (item.itemId == R.id.edit_list) {
			showEditUserListDialog()
			true
		} else super.onOptionsItemSelected(item)
	}
	
	/**
	 * Falls back to the base title while no response is set.
	 */
	override fun getNavigationBarTitle(context: Context) = userListsResponse?.title ?: super.getNavigationBarTitle(context)
	
	override fun onResume() {
		super.onResume()
		// The guard matters because EventBus throws when a subscriber that is already registered
		// registers again, and onResume can run many times.
		if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
		// Reloads on every resume so that changes made on other screens show up.
		refreshVideosLists()
	}
	
	override fun onPause() {
		if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
		// forceHide hides MainActivity's shared banner so that it does not stay on screen over the
		// next page.
		showIsDownloadedOrDownloadingBanner(forceHide = true)
		super.onPause()
	}
	
	/**
	 * The argument is evaluated only when an adapter of this type is set, and that happens only
	 * inside initViews after the handler has been created.
	 */
	override fun onStop() {
		(view?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_user_list_details)?.adapter as? UserListDetailsAdapter)?.unregisterVideoItemInteractionObserver(mVideoInteractionHandler as AVideoItemInteractionObserver)
		super.onStop()
	}
	
	// endregion

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onFavoritesUpdated(event: FavoritesListChangedEvent) {
		// Delivered on the main thread, so the reload can touch views directly.
		refreshVideosLists()
	}

	/**
	 * Handles two axes. The list is either ordinary or favourites (id -1), and videosList is
	 * either null, which means reload from the source, or an already sorted list to show as it is.
	 * In both cases the result becomes UserListItem entries with positions 0, 1, 2 and so on,
	 * followed by initViews. For example, sorted videos with ids 12 and 7 become UserListItem(12,
	 * "Video", 0, "") and UserListItem(7, "Video", 1, ""). For ordinary lists, a failed fetch
	 * hides the loading state and shows a toast.
	 */
	private fun refreshVideosLists(videosList: List<FirestoreVideoVO>? = null) {
		if (userListsResponse?.id != -1) {
			if(videosList == null) {
				// Any reload from the server drops a chosen sort, so the view falls back to server
				// order and drag mode.
				sortType = VideoSortVO.SortBy.ServerDelivered
				// The task may complete after the fragment has left, so the callback only changes
				// state and views while isAdded.
				userListsResponse?.also { bookmarksListResponse ->
					userListsViewModel.getUserListItems(bookmarksListResponse.id)?.continueWith { task ->
						if (isAdded && !task.isFaulted) {
							userListsResponse?.items?.clear()
							// The task result is cast to UserListItemsResponse, and only its items
							// are copied; the id and title stay as they were.
							userListsResponse?.items?.addAll((task.result as UserListItemsResponse).items)
							initViews()
						} else if (isAdded) {
							setIsLoading(false)
							Toast.makeText(requireContext(), R.string.error_default_headline, Toast.LENGTH_SHORT).show()
						}
					}
				}
			}
			else {
				// The post-increment in index++ gives the first item position 0, the next 1, and
				// so on.
				var index = 0
				val latestItems = videosList.map { it ->
					val itemId = it.id.toInt()
					UserListItem(itemId, "Video", index++, "")
				}
				userListsResponse?.items?.clear()
				userListsResponse?.items?.addAll(latestItems)
				initViews()
			}
		}
		else {
			// getString and requireContext below both need an attached context.
			if(context == null) return
			if (videosList == null) {
				setIsLoading(true)
				videoListAccessor?.also { accessor ->
					accessor.fetchVideos(requireContext())?.continueWith { task ->
						if (isAdded) {
							setIsLoading(false)
							var index = 0
							val latestItems = task.result.map { it ->
								val itemId = it.id.toInt()
								UserListItem(itemId, "Video", index++, "")
							}.toMutableList()
							// Rebuilt with id -1 so that every later favourites check still
							// matches, and with the localized favourites title.
							userListsResponse = UserListItemsResponse(-1, getString(R.string.text_favourites), latestItems, null)
							initViews()
						}
					}
				}
			}
			else {
				var index = 0
				val latestItems = videosList.map { it ->
					val itemId = it.id.toInt()
					UserListItem(itemId, "Video", index++, "")
				}.toMutableList()
				// Same rebuild as the fetch path, but from the list the sort dialog has already
				// ordered.
				userListsResponse = UserListItemsResponse(-1, getString(R.string.text_favourites), latestItems, null)
				initViews()
			}
		}
	}

	// region View Setup
	
	private fun initViews() {
		// Binds the current userListsResponse to the views and can be called many times. Each call
		// makes a new adapter, interaction handler and scroll listener. The adapter is only
		// attached after the asynchronous video lookup finishes, and only if the fragment is
		// visible, so the previous adapter stays on screen until then.
		val userListDetailsRecyclerView = requireView().findViewById<EmptyRecyclerView>(R.id.rv_user_list_details)
		val emptyView = requireView().findViewById<NoEntriesView>(R.id.no_entry_view)
		val sortBarView = requireView().findViewById<FilterAndSortBarView>(R.id.sbv_videos)
		val videosContainerCardView = requireView().findViewById<CardView>(R.id.cv_videos_container)

		// region GridLayout Config
		val displayMetrics = context?.resources?.displayMetrics
		// The fallbacks of 1 make the division 1 / 1 = 1 column when there is no context.
		val screenWidth: Int = displayMetrics?.widthPixels ?: 1
		val itemWidth: Int = context?.resources?.getDimensionPixelSize(R.dimen.list_item_size) ?: 1
		
		// Example: a width of 1080 px and an item size of 320 px give 1080 / 320 = 3 columns. A
		// 300 px width gives 0, which coerceAtLeast raises to 1.
		val spanCount = (screenWidth / itemWidth).coerceAtLeast(1)
		
		val gridLayoutManager = GridLayoutManager(context, spanCount, RecyclerView.VERTICAL, false)
		// Every item fills exactly one span, so rows hold spanCount videos.
		gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
			override fun getSpanSize(position: Int): Int {
				return 1
			}
		}
		
		// The adapter calls this listener. startDrag goes through the ItemTouchHelper that is
		// created later, in the lookup callback.
		val onDragListener = object : OnListItemDragListener {
			override fun onShouldTriggerDrag(viewHolder: RecyclerView.ViewHolder, id: Int, fromPosition: Int) {
				mItemTouchHelper?.startDrag(viewHolder)
			}

			override fun onDragStarted(id: Int, fromPosition: Int) {
				view?.also { view ->
					view.isHapticFeedbackEnabled = true
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
				}
			}

			// When online, this sends a reorder request. When offline, no request is sent, and the
			// adapter's swapItems gets the two positions in reverse order.
			override fun onDragFinished(id: Int, fromPosition: Int, toPosition: Int) {
				if (connectivityModel.isConnected()) {
					// The server position is 1-based: a drop at index 2 is sent as 3. The !!
					// relies on the response that onCreate set.
					userListsViewModel.reorderUserListItem(UserListItemReorderRequest(userListsResponse!!.id, id, (toPosition + 1)))
				} else {
					(userListDetailsRecyclerView?.adapter as? UserListDetailsAdapter)?.swapItems(toPosition, fromPosition)
				}
				// Posted so that the decorations are recomputed after the move has settled,
				// because item positions changed. isAdded skips this once the fragment is gone.
				userListDetailsRecyclerView?.post {
					if (isAdded) {
						userListDetailsRecyclerView.invalidateItemDecorations()
					}
				}
			}
		}
		// endregion

		userListDetailsRecyclerView?.also { recyclerView ->
			val isTablet = recyclerView.rootView.context.resources.getBoolean(R.bool.is_tablet)
			// Favourite mode covers the favourites list and any non-server sort. Tablets outside
			// this mode get the info box across many columns.
			val isFavoriteMode = userListsResponse?.id == UserListsFragment.FAVORITE_LIST_RESPONSE_ID || sortType != VideoSortVO.SortBy.ServerDelivered
			val showInfoBoxInManyColumns = isTablet && !isFavoriteMode
			
			recyclerView.setEmptyView(emptyView, if (userListsResponse?.items?.isEmpty() == true) 0 else 1000)
			
			// The sort bar shows only when the list has items.
			sortBarView.setVisible(userListsResponse?.items?.isNotEmpty() == true)
			
			// A fresh adapter is made on every call and is only attached at the end of the lookup
			// callback.
			val dynamicListAdapter = UserListDetailsAdapter(this, onDragListener)

			val bookmarkItems = userListsResponse?.items
			val videoList = mutableListOf<Pair<UserListItem, FirestoreVideoVO>>()
			// An empty or null item list skips the lookup and only clears the loading state.
			if(!bookmarkItems.isNullOrEmpty()) {
				val videoIds = ArrayList<Int>(bookmarkItems.count())
				for (index in bookmarkItems.indices) videoIds.add(bookmarkItems[index].itemId)
				
				// The lookup's map values carry no list order, so the loop below rebuilds the
				// pairs in the order of the user list items.
				firestoreVideoService.getVideosWithIds(recyclerView.context, videoIds).continueWith { task ->
					val videos = task.result.values.toMutableList()
					// keep the order of the user list items
					for (item in bookmarkItems) {
						// An item whose video did not come back is dropped. firstOrNull returns
						// the first match, so a repeated id pairs with the same video object.
						videos.firstOrNull { item.itemId == it.id.toInt() }?.also { videoVo ->
							videoVo.isBookmarked = userListsViewModel.isBookmarked(videoVo.id)
							videoList.add(Pair(item, videoVo))
						}
					}

					// If the fragment is hidden or detached, the result is discarded and the
					// adapter is not attached.
					if(isVisible) {
						// The previous helper is detached before a new one is made, so no two
						// helpers act on the view. Dragging is attached only when at least two
						// videos exist.
						if (userListsResponse?.id != -1 && sortType == VideoSortVO.SortBy.ServerDelivered) {
							mItemTouchHelper?.attachToRecyclerView(null)
							mItemTouchHelper = ItemTouchHelper(
								ItemTouchHelperCallback(
									(dynamicListAdapter as ItemTouchHelperAdapterListener)
								)
							)
							dynamicListAdapter.isFavoriteMode = false
							if (videoList.size > 1) mItemTouchHelper?.attachToRecyclerView(recyclerView)
						}
						else {
							// In favourite or sorted mode the adapter runs in favourite mode and
							// no drag helper stays attached.
							dynamicListAdapter.isFavoriteMode = true
							mItemTouchHelper?.attachToRecyclerView(null)
						}
						
						dynamicListAdapter.setData(videoList)
						recyclerView.adapter = dynamicListAdapter
						setIsLoading(false)
					}
				} 
			}
			else setIsLoading(false)
			
			// region EventBus Stuff Grid Click Handler
			
			mVideoInteractionHandler = VideoItemInteractionHandler(requireActivity(), pageProperties?.breadcrumb)

			// Registered right away on the new adapter, before the lookup completes and before the
			// adapter is attached.
			dynamicListAdapter.registerVideoItemInteractionObserver(mVideoInteractionHandler as AVideoItemInteractionObserver)
			
			// endregion
			
			if (recyclerView.layoutManager == null) {
				// The layout manager and decoration are set only on the first call, so that call's
				// spanCount and decorator settings remain in effect.
				recyclerView.layoutManager = gridLayoutManager
				if(recyclerViewItemDecorator == null) recyclerViewItemDecorator = VideoListItemDecoration(recyclerView.context, showInfoBoxInManyColumns)
				// Removing before adding prevents the same decoration from being added twice.
				recyclerView.removeItemDecoration(recyclerViewItemDecorator!!)
				recyclerView.addItemDecoration(recyclerViewItemDecorator!!)
			}

			// Removes the previous call's listener so that only one elevation listener is active.
			scrollListener?.also { recyclerView.removeOnScrollListener(it) }
			recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
				override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
					// Gives the card 6 dp of elevation when the content can scroll up or is moving
					// down; at the top it gets 0.
					videosContainerCardView?.also{ it.cardElevation = if(recyclerView.canScrollVertically(-1) || dy > 0) ViewUtils.convertDpToPixel(6f, (userListDetailsRecyclerView.context)) else 0f}
				}
			}.also { scrollListener = it })

		}
		
		// Sets up the empty state: icon, texts, and a button leading to the video categories.
		with(emptyView) {
			noEntriesIcon = context?.let { ContextCompat.getDrawable(it, R.drawable.ic_video_favouritenlisten_big) }
			noEntriesHeadline = this.context.getString(R.string.my_videos_no_entries_headline_favouritenlisten)
			noEntriesSubline = this.context.getString(R.string.my_videos_no_entries_subline_favouritenlisten)
			
			// For ordinary lists, "user-list-id:<id>" is appended to the existing breadcrumb list
			// in place, once per tap, before navigating with it.
			button.setOnClickListener {
				// add the list id to the breadcrumb
				val breadcrumb = pageProperties ?: PageProperties(ViewstatesFactory.ViewstateType.UserListDetails, pageViewTrackingParam = userListsResponse?.createdPlace)
				
				val currentBreadcrumb = breadcrumb.breadcrumb
				if (userListsResponse?.id != -1 && currentBreadcrumb != null) {
					currentBreadcrumb.add("$ARG_LIST_ID:${userListsResponse?.id}")
				}
				homeViewModel.showVideoCategoriesScreen(currentBreadcrumb)
			}
		}
		
		// show the title text view of the main activity
		(activity as? MainActivity)?.findViewById<TextView>(R.id.titleTextView)?.apply { visibility = View.VISIBLE }
		
		// Sorts the videos that the current adapter holds. With no adapter attached yet, the
		// lambda returns and no dialog opens.
		sortBarView?.setClickListener(object : FilterAndSortBarView.OnClickListener {
			override fun onClickSortButton() {
				showSortOptions((userListDetailsRecyclerView?.adapter as? UserListDetailsAdapter)?.data?.map { it.second }?.toMutableList() ?: return)
			}
		})
		
		// The label shows sortType's text only if that option is offered for the locale and list
		// type; otherwise the text becomes null.
		sortBarView.findViewById<TextView>(R.id.sortButton).also { textView ->
			val displayLocale = internationalisationManager.getTargetPresentationLocale(textView.context, null)
			val listType = if(userListsResponse?.id == UserListsFragment.FAVORITE_LIST_RESPONSE_ID) VideoSortVO.ListType.Favorites else VideoSortVO.ListType.UserListDetails
			textView.text = VideoSortVO.SortBy.getValuesForLocaleAndListType(displayLocale, listType).find { it == sortType }?.labelResId?.let { resId ->
				context?.getString(resId)
			}
		}
	}
	
	/**
	 * Position 0 is rename and any other position is delete, matching the order of the two labels
	 * and icons.
	 */
	private fun showEditUserListDialog() {
		activity?.also { activity ->
			val callback = object : SelectionDialog.OnItemClickListener {
				override fun onViewClicked(view: View, position: Int) {
					view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
					when(position) {
						0 -> showRenameUserListDialog()
						else -> showDeleteListDialog()
					}
				}
			}
			
			val labelList = listOf(
					Pair(false, getString(R.string.text_user_lists_bottom_dialog_rename_list)),
					Pair(false, getString(R.string.text_user_lists_bottom_dialog_delete_list)))
			
			val optionsDrawables = listOf(R.drawable.ic_edit, R.drawable.ic_delete)
			
			SelectionDialog(activity, callback, labelList, optionsDrawables).show()
		}
	}
	
	/**
	 * First waits for the list of downloaded videos, then builds the options. Position 0 manages
	 * lists, 1 shows details, 2 downloads or shows the already-downloading banner, and 3 shares.
	 * Share appears only when shouldShowShareButton allows it, so the else branch is reachable
	 * only then.
	 */
	private fun showVideoOptionsDialog(userListItem: FirestoreVideoVO) {
		videosViewModel.downloadedVideoVOs.continueWith { task ->
			val listOfDownloadedVideos = task.result.map { it.videoId }
			// Downloaded state is decided by matching videoId against this video's id.
			val isVideoDownloaded = listOfDownloadedVideos.contains(userListItem.id)
			
			activity?.also { activity ->
				val callback = object : SelectionDialog.OnItemClickListener {
					override fun onViewClicked(view: View, position: Int) {
						view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
						
						when(position) {
							0 -> {
								// Opening the next sheet after a delay keeps two bottom sheets
								// from appearing at the same moment. This branch uses a literal
								// 300 ms, the same value as the constant.
								Handler(Looper.getMainLooper()).postDelayed({
									showUserListsSelectionDialogForUserListItem(userListItem, overrideInitIsItemFavorite = false)
								}, 300)
							}
							1 -> {
								Handler(Looper.getMainLooper()).postDelayed({
									showUserListItemDetails(userListItem)
								}, delayBetweenToBottomSheetDialogsInMs)
							}
							2 -> if(!isVideoDownloaded) downloadUserListItem(userListItem) else showIsDownloadedOrDownloadingBanner()
							else -> shareUserListItem(userListItem)
						}
					}
				}
				
				val showShareButton = userListsViewModel.shouldShowShareButton(activity)
				
				val labelList =
					listOf(R.string.text_user_lists_bottom_dialog_manage_list,
							R.string.text_user_lists_bottom_dialog_show_list_details,
							R.string.text_user_lists_bottom_dialog_download_list_item).map {
								Pair(
									false,
									getString(it)
								)} +
							if(showShareButton)
								listOf(
									Pair(
										false,
										getString(R.string.text_user_lists_bottom_dialog_share_list_item)
									)) else emptyList()
				
				// Icons are built in the same order as the labels. The download icon changes when
				// the video is already downloaded, and the share icon is added only together with
				// its label.
				val optionsDrawables = mutableListOf(R.drawable.ic_favorites_no_entries, R.drawable.ic_information).also {
						it.add(if(!isVideoDownloaded) R.drawable.ic_download else R.drawable.ic_downloads_no_entries)
						if(showShareButton) it.add(R.drawable.ic_share)
				}
				SelectionDialog(activity, callback, labelList, optionsDrawables).show()
			}
		}
	}
	
	// region Sorting Options & Filtering Setup
	
	internal fun showSortOptions(videoList: MutableList<FirestoreVideoVO>) {
		// Opens no dialog when detached. The options offered depend on the display locale and on
		// whether this is the favourites list. The current sortType is marked as selected, and no
		// icons are passed.
		val activity = activity ?: return

		val displayLocale = internationalisationManager.getTargetPresentationLocale(activity, null)
		val listType = if(userListsResponse?.id == UserListsFragment.FAVORITE_LIST_RESPONSE_ID) VideoSortVO.ListType.Favorites else VideoSortVO.ListType.UserListDetails

		val availableSortOptions = VideoSortVO.SortBy.getValuesForLocaleAndListType(displayLocale, listType)

		// Maps each offered option to its label resource, which buildOptionsList looks up.
		val sortCategoryMap = availableSortOptions.associateWith { it.labelResId }

		val labelList = buildOptionsList(availableSortOptions, sortCategoryMap)

		val callback = createSelectionDialogCallback(videoList, availableSortOptions)

		// Show the dialog
		val dialog = SelectionDialog(activity, callback, labelList, emptyList())
		dialog.show()
	}

	/**
	 * Each entry is a pair of (is current sort, label). mapNotNull drops options missing from the
	 * map, and a missing context gives an empty label.
	 */
	private fun buildOptionsList(availableSortOptions: List<VideoSortVO.SortBy>, sortCategoryMap: Map<VideoSortVO.SortBy, Int>): MutableList<Pair<Boolean, String>> {
		return availableSortOptions.mapNotNull { sortType ->
			sortCategoryMap[sortType]?.let {
				Pair(
					this.sortType == sortType,
					context?.getString(it) ?: ""
				)
			}
		}.toMutableList()
	}

	/**
	 * The tapped position indexes the offered options, and an out-of-range position falls back to
	 * ServerDelivered. Other sorts order the given list in place with SortHelper and show it
	 * through refreshVideosLists(list). Server order reloads from the source, which resets
	 * sortType again.
	 */
	private fun createSelectionDialogCallback(videoList: MutableList<FirestoreVideoVO>, availableSortOptions: List<VideoSortVO.SortBy>): SelectionDialog.OnItemClickListener {
		return object : SelectionDialog.OnItemClickListener {
			override fun onViewClicked(view: View, position: Int) {
				view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

				// Update the sort type based on the selected item
				sortType = availableSortOptions.getOrNull(position) ?: VideoSortVO.SortBy.ServerDelivered

				// Sort the video list accordingly
				if (sortType != VideoSortVO.SortBy.ServerDelivered) {
					SortHelper.sortVideos(videoList, sortType)
					refreshVideosLists(videoList)
				} else {
					refreshVideosLists()
				}
			}
		}
	}
	
	// endregion

	// region Downloading & Tooltips

	fun showIsDownloadedOrDownloadingBanner(showDuration: Long = 2000, forceHide: Boolean = false) {
		// Works on MainActivity's banner TextView and does nothing when it is absent. forceHide
		// only hides it. Otherwise it shows the already-downloading warning for showDuration ms,
		// 2000 by default, and then hides it. return@with leaves only the with block.
		with ((activity as? MainActivity)?.findViewById<TextView?>(R.id.no_connection_banner_tv)) {
			if (this == null) return@with

			if (forceHide) {
				visibility = View.GONE
				return@with
			}

			setBackgroundColor(ContextCompat.getColor(context, R.color.greyish_brown))
			text = getString(R.string.text_warning_already_downloading)
			visibility = View.VISIBLE

			val handler = Handler(Looper.getMainLooper())
			handler.postDelayed({
				// Check if the activity is still valid before updating the view
				if (activity != null && !(activity?.isFinishing ?: true)) {
					visibility = View.GONE
				}
			}, showDuration)
		}
	}

	internal fun shareUserListItem(userListItem: FirestoreVideoVO) {
		context?.also { context -> ShareVideoCommand(userListItem, context).execute() }
	}
	
	internal fun downloadUserListItem(userListItem: FirestoreVideoVO) {
		// The current breadcrumb goes along with the download command.
		activity?.also {  DownloadVideoCommand(it, userListItem, pageProperties?.breadcrumb).execute() }
	}
	
	internal fun showUserListItemDetails(userListItem: FirestoreVideoVO) {
		// The id is passed as text after converting it to Int and back to a string.
		VideoDetailsBottomSheetFragment.navToThis(null, userListItem.id.toInt().toString(), userListItem, null, null)
	}

	// endregion

	// region Bookmark & Bottom Menus

	/**
	 * Opens the [ListSelectionBottomSheetMenu] for the user to modify the given item's user lists.
	 * @param userListItem the user list item to open the bottom drawer for.
	 * @param overrideInitIsItemFavorite passed on to [ListSelectionBottomSheetMenu.newInstance].
	 */
	internal fun showUserListsSelectionDialogForUserListItem(
		userListItem: FirestoreVideoVO,
		overrideInitIsItemFavorite: Boolean
	) {
		// The manage-lists sheet opens only when programViewModel reports content for the
		// breadcrumb, the fragment is attached and it is visible; otherwise nothing is shown.
		val hasContent = programViewModel.isContentAvailable(pageProperties?.breadcrumb)
		if (!hasContent) return

		val activity = activity ?: return
		if (!isVisible) return

		ListSelectionBottomSheetMenu.newInstance(
			context = activity,
			videoVO = userListItem,
			overrideInitIsItemFavorite = overrideInitIsItemFavorite,
			isEditMode = true
		).show()
	}

	/**
	 * Shows a custom rename layout inside an AlertDialog. The title is prefilled and selected on
	 * focus, and the keyboard is forced visible. The positive button clears any earlier error,
	 * rejects blank input, and calls renameUserList. On success it updates the local title, posts
	 * UpdateNavigationTitleEvent, dismisses the dialog and shows a success banner. On failure it
	 * shows the error in the field. Loading is turned off in both cases.
	 */
	private fun showRenameUserListDialog() {
		activity?.also { activity ->
			val builder = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
			val dialogEditTextLayout =
				layoutInflater.inflate(R.layout.layout_dialog_edittext, null)
			val title = dialogEditTextLayout.findViewById<TextView>(R.id.tv_title)
			val editTextInputLayout = dialogEditTextLayout.findViewById<TextInputLayout>(R.id.til_input)
			val editText = dialogEditTextLayout.findViewById<EditText>(R.id.et_input)
			val button = dialogEditTextLayout.findViewById<ImageButton>(R.id.close_button)
			val positiveButton = dialogEditTextLayout.findViewById<Button>(R.id.button)

			title.text = getString(R.string.text_user_lists_bottom_dialog_rename_list)
			positiveButton.text = getString(R.string.text_dialog_user_lists_rename_list_button)

			editText.setText(userListsResponse?.title)
			editText.setSelectAllOnFocus(true)

			builder.setView(dialogEditTextLayout)
			val dialog = builder.create()
			// A transparent window background lets the inflated layout's own shape show instead of
			// the default dialog frame.
			dialog?.window?.setBackgroundDrawable(
				ColorDrawable(
					Color.TRANSPARENT
				)
			)
			dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

			positiveButton.setOnClickListener {
				view?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
				// Resets the error look from a previous attempt before validating again.
				editTextInputLayout.isErrorEnabled = false
				editTextInputLayout.setBoxBackgroundColor(
					ContextCompat.getColor(
						editTextInputLayout.context,
						R.color.white
					)
				)

				// Empty or whitespace-only names are rejected without sending a request.
				if (editText.text == null || editText.text.toString().isBlank()) {
					showRenameError(editTextInputLayout, getString(R.string.text_warning_empty_input))
					return@setOnClickListener
				}

				setIsLoading(true)

				userListsViewModel.renameUserList(
					listId = userListsResponse!!.id,
					newListName = editText.text.toString()
				).continueWith { task ->
					if (!task.isFaulted) {
						// The text is read again on completion, so the local title matches what
						// the field holds at that moment.
						val title = editText.text.toString()
						userListsResponse!!.title = title
						EventBus.getDefault().post(UpdateNavigationTitleEvent(title))
						dialog.dismiss()
						this@UserListDetailsFragment.activity?.also { currentActivity ->
							MessageBannerHelper.notifySuccess(
								activity = currentActivity,
								successMessageType = Constants.SuccessMessageType.UserListItemChange
							)
						}
					} else {
						// A message containing "java" is replaced by the generic headline;
						// otherwise the readable message is used, or the headline when there is
						// none.
						val errorMessage =
							if (task.error.message?.contains("java") == true) getString(R.string.error_default_headline)
							else task.error.getReadableMessage()
								?: getString(R.string.error_default_headline)
						showRenameError(editTextInputLayout, errorMessage)
					}
					setIsLoading(false)
				}
			}

			button.setOnClickListener {
				view?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
				dialog.dismiss()
			}

			dialog.show()

			// Posted so that focus is requested after the dialog's layout has been attached, which
			// lets the forced keyboard target the field.
			dialogEditTextLayout.post {
				editText?.requestFocus()
			}
		}
	}

	/**
	 * Marks the field with an error text and a red-tinted box; the positive button's click handler
	 * resets the box to white.
	 */
	private fun showRenameError(
		inputLayout: TextInputLayout,
		error: String
	) {
		inputLayout.isErrorEnabled = true
		inputLayout.error = error
		inputLayout.setBoxBackgroundColor(
			ContextCompat.getColor(
				inputLayout.context,
				R.color.rusty_red_8_percent_opacity
			)
		)
	}


	// endregion

	/**
	 * Shows an [AlertDialog] where the user can confirm or cancel deleting the current user list.
	 */
	private fun showDeleteListDialog() {
		// The positive button dismisses the dialog first, then deletes through userListsViewModel.
		// Success leaves the screen via onBackPressed, and failure shows a toast.
		activity?.also { activity ->
			val builder = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
			val dialogConfirmationLayout = layoutInflater.inflate(R.layout.layout_confirmation_dialog, null)
			val titleTextView = dialogConfirmationLayout.findViewById<TextView>(R.id.tv_title)
			val descriptionTextView = dialogConfirmationLayout.findViewById<TextView>(R.id.tv_description)
			val closeButton = dialogConfirmationLayout.findViewById<ImageButton>(R.id.close_button)
			val positiveButtonTextView = dialogConfirmationLayout.findViewById<Button>(R.id.btn_positive)
			val negativeButtonTextView = dialogConfirmationLayout.findViewById<Button>(R.id.btn_negative)
			val imageView = dialogConfirmationLayout.findViewById<ImageView>(R.id.iv_image)

			titleTextView.text = getString(R.string.text_dialog_user_lists_delete_list_title)
			descriptionTextView.text = getString(R.string.text_dialog_user_lists_delete_list_description)
			positiveButtonTextView.text = getString(R.string.text_dialog_user_lists_delete_list_button_positive)
			// The confirm button is tinted red, and the image slot is hidden because this dialog
			// has no picture.
			positiveButtonTextView.backgroundTintList = context?.let { ContextCompat.getColorStateList(it, R.color.rusty_red) }
			negativeButtonTextView.text = getString(R.string.text_dialog_user_lists_delete_list_button_negative)
			imageView.visibility = View.GONE

			builder.setView(dialogConfirmationLayout)

			// Create the alert dialog and hide the default colored alert dialog background
			val dialog = builder.create()
			dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

			positiveButtonTextView.setOnClickListener {
				view?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
				dialog.dismiss()

				setIsLoading(true)
				userListsViewModel.deleteUserList(userListsResponse!!.id)
					.continueWith { task ->
						setIsLoading(false)
						if (!task.isFaulted) this@UserListDetailsFragment.activity?.onBackPressed()
						else context?.also { ctx -> Toast.makeText(ctx, R.string.error_default_headline, Toast.LENGTH_SHORT).show() }
					}
			}

			negativeButtonTextView.setOnClickListener {
				view?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
				dialog?.dismiss()
			}

			closeButton.setOnClickListener {
				view?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
				dialog?.dismiss()
			}

			dialog.show()
		}
	}

	/**
	 * Shows or hides the loading indicator and related views.
	 *
	 * @param show A boolean value indicating whether to show (true) or hide (false) the loading indicator.
	 */
	private fun setIsLoading(show: Boolean) {
		// requireView throws when there is no view. The recycler's own progress bar is only ever
		// hidden here; passing true does not show it again.
		requireView().findViewById<LoadingDisplayView>(R.id.loading_display_view)?.setLoading(show)
		val favouritesDetailsRecyclerView = view?.findViewById<EmptyRecyclerView>(R.id.rv_user_list_details)
		if (!show) favouritesDetailsRecyclerView?.also { it.hideProgressBar() }
	}

	// endregion

	// region EventBus Functions

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onDownloadsModelEvent(event: DownloadsModel.DownloadsModelEvent) {
		// Only batch status updates are handled. Each one refreshes the matching video's row when
		// the adapter is a BaseVideoListAdapter.
		when(event.type) {
			DownloadsModel.DownloadsModelEvent.Type.UPDATE_BY_DOWNLOAD_BATCH_STATUS -> {
				requireView().findViewById<EmptyRecyclerView>(R.id.rv_user_list_details).adapter.also { if(it is BaseVideoListAdapter<*>) it.updateDataForVideo(event.videoVO) }
			}
			else -> {}
		}
	}

	// endregion

	//region UserListDetailsAdapter.OnItemClickListener
	
	override fun onViewClicked(videoVo: FirestoreVideoVO, position: Int, clickSource: UserListDetailsAdapter.ItemClickSource) {
		// Only taps on the options indicator open a dialog; every other click source is ignored
		// here.
		when (clickSource) {
			UserListDetailsAdapter.ItemClickSource.SourceOptionsIndicator -> showVideoOptionsDialog(videoVo)
			else -> {}
		}
	}
	
	//endregion
}
