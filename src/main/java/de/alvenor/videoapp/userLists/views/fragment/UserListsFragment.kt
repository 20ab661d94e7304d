/*
 * Shows a grid of the user's video lists and opens the chosen list's details. In the grid, adapter
 * position 0 is favourites, position 1 opens a dialog to create a list, and later positions are
 * saved user lists. Callers use navToThis, which builds the fragment through ViewstatesFactory,
 * sets instance fields and posts a navigation event. onCreate then reads the accessor from the
 * arguments and applies default filters to VideosViewModel, and onViewCreated loads the lists
 * through UserListsViewModel and fills the adapter. Each click leads to
 * UserListDetailsFragment.navToThis, passing along the breadcrumb and baseCategoryVO.
 */
package de.alvenor.videoapp.userLists.views.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import bolts.Task
import com.google.android.material.textfield.TextInputLayout
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.command.video.RefreshBookmarksCommand
import de.alvenor.videoapp.global.command.video.RefreshFavoritesCommand
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.extensions.getReadableMessage
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.AlertHelper
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.InternalConfig
import de.alvenor.videoapp.global.helper.MessageBannerHelper
import de.alvenor.videoapp.global.model.videoListAccessor.IVideoListAccessor
import de.alvenor.videoapp.global.model.videoListAccessor.VideoListAccessorFactory
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.views.LoadingDisplayView
import de.alvenor.videoapp.global.widget.EmptyRecyclerView
import de.alvenor.videoapp.onboarding.presentation.view.questions.QAPersonalisedOnboardingActivity
import de.alvenor.videoapp.userLists.data.dataModel.UserList
import de.alvenor.videoapp.userLists.data.dataModel.UserListItem
import de.alvenor.videoapp.userLists.data.network.UserListItemsResponse
import de.alvenor.videoapp.userLists.viewModel.UserListsViewModel
import de.alvenor.videoapp.userLists.views.adapter.UserListsAdapter
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.greenrobot.eventbus.EventBus

/**
 * Registers itself as the adapter's click listener, so every grid tap arrives in onViewClicked
 * with the adapter position.
 */
class UserListsFragment: ABaseFragment(), UserListsAdapter.OnItemClickListener {
    private val videosViewModel: VideosViewModel by viewModel()
    private val userListsViewModel: UserListsViewModel by viewModel()
    /**
     * Adapter position to auto-click once the lists load; set only by navToThis on the instance,
     * kept outside the arguments, and cleared after it is used once.
     */
    private var targetVideoItemIndexOnStart: Int? = null
    /**
     * Set only by navToThis and passed to each details navigation; it stays null when the fragment
     * is built another way.
     */
    private var baseCategoryVO: FirestoreCategoryVO? = null
    private var videoListAccessor: IVideoListAccessor? = null

    companion object {
        const val TAG: String = "UserListsFragment"
        /**
         * List id given to the favourites response that onViewClicked builds locally from fetched
         * videos.
         */
        const val FAVORITE_LIST_RESPONSE_ID = -1
        /**
         * Shared by all instances and overwritten on every navToThis call, so it reflects the most
         * recent navigation only.
         */
        var HAS_STACK: Boolean = false
        const val VIDEO_LIST_ACCESSOR_KEY = "videoListAccessorKey"
        /**
         * The accessor goes into the arguments under VIDEO_LIST_ACCESSOR_KEY, which onCreate
         * requires in order to read it back.
         */
        fun newInstance(videoListAccessor: IVideoListAccessor?, pageProperties: PageProperties): UserListsFragment {
            val fragment = UserListsFragment()
            val args = Bundle()
            args.putParcelable(VIDEO_LIST_ACCESSOR_KEY, videoListAccessor)
            args.putParcelable("pageProperties", pageProperties)
            fragment.arguments = args

            return fragment
        }

        fun navToThis(
            breadcrumb: ArrayList<String>? = null,
            categoryVO: FirestoreCategoryVO,
            hasStack: Boolean = false,
            targetVideoListIndex: Int? = null
        ) {
            // The accessor is derived from the category and is used both for the view state and
            // for the fields set below.
            val videoListAccessor = VideoListAccessorFactory.getAccessorForCategory(categoryVO)
            // The casts below assume that the UserLists view state type yields a
            // UserListsFragment; any other type throws ClassCastException.
            val fragmentViewstate = ViewstatesFactory.makeFragment(
                    ViewstatesFactory.ViewstateType.UserLists,
                    breadcrumb,
                    videoListAccessor
            )
            (fragmentViewstate as UserListsFragment).apply {
                this.targetVideoItemIndexOnStart = targetVideoListIndex
            }
            // Written before the event is posted, so HAS_STACK already holds the new value when
            // navigation happens.
            HAS_STACK = hasStack
            (fragmentViewstate as UserListsFragment).baseCategoryVO = categoryVO
            (fragmentViewstate as UserListsFragment).videoListAccessor = videoListAccessor
            // Requests navigation to the prepared fragment, passing true and the negation of
            // hasStack as the event's other two arguments.
            EventBus.getDefault().post(NavigateToFragmentEvent(fragmentViewstate, true, !hasStack))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)

        // requireArguments throws if the fragment has no arguments; the value read here replaces
        // whatever navToThis assigned to the field.
        this.videoListAccessor = requireArguments().getParcelable(VIDEO_LIST_ACCESSOR_KEY)
        // The view model is initialised from the accessor before the category defaults below are
        // applied to it.
        this.videoListAccessor?.initViewModel(videosViewModel)
        // Default sort and category filters are applied only when both the category and its type
        // are non-null.
        this.videoListAccessor?.categoryVo?.let { category ->
            category.type?.let { categoryType ->
                videosViewModel.setFiltersSortType(categoryType.defaultSortType)
                videosViewModel.setFilterCategories(categoryType.defaultCategoriesFilter)
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.layout_user_lists_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initViews looks up views through view, so it must run only after the view exists.
        initViews()
    }

    /**
     * After the first user list is created on Onboarding flow, we navigate user to it.
     */
    private fun handleCreatedRecentUserListOnOnboarding(): Boolean {
        // Returns whether a list was created during onboarding; the result decides if the
        // auto-click below happens.
        val userListCreatedOnOnboard = QAPersonalisedOnboardingActivity.getUserListCreatedOnOnboard(requireContext(), true)
        if (userListCreatedOnOnboard) {
            // Posting defers the lookup until after the next layout pass, when view holders for
            // the loaded data can exist.
            view?.post {
                if (isVisible) {
                    val userListsRecyclerView = requireView().findViewById<EmptyRecyclerView>(R.id.rv_user_lists)
                    val indexToSelect = 2 // In the user list, position 2 holds the most recently created list
                    // If position 2 has not been laid out or holds another holder type, the safe
                    // cast yields null and nothing is clicked.
                    val holder = userListsRecyclerView?.findViewHolderForAdapterPosition(indexToSelect) as? UserListsAdapter.Holder
                    holder?.cvContainer?.performClick()
                    // The blocking view is hidden after 300 ms whether or not the click happened.
                    userListsRecyclerView?.postDelayed({
                        (activity as? MainActivity)?.setBlockingViewVisibility(View.GONE, false, false)
                    }, 300L)
                }
            }
        }
        return userListCreatedOnOnboard
    }

    override fun getNavigationBarTitle(context: Context): String = context.getString(R.string.title_user_lists)

    private fun showCreateUserListDialog() {
        // requireContext throws once the fragment is detached, so the dialog is skipped in that
        // state.
        if (!isAdded) return
        val context = requireContext()
        AlertHelper.showEditTextDialog(
            context = context,
            title = getString(R.string.text_title_create_new_list),
            hint = getString(R.string.text_name_of_new_list),
            submitButtonText = getString(R.string.text_create_new_list),
            listener = object : AlertHelper.EditTextDialogListener {
                override fun onSubmitInput(editText: EditText, textInputLayout: TextInputLayout, alertDialog: AlertDialog) {
                    // Marks the field as erroneous with the message and tints its background,
                    // reversing the reset done at the start of each submit.
                    val errorHandler: (String) -> Unit = { message ->
                        textInputLayout.isErrorEnabled = true
                        textInputLayout.error = message
                        textInputLayout.boxBackgroundColor = ContextCompat.getColor(
                            textInputLayout.context,
                            R.color.rusty_red_8_percent_opacity
                        )
                    }
                    // Clears any earlier error before each submit, so only the current attempt's
                    // outcome is shown.
                    textInputLayout.isErrorEnabled = false
                    textInputLayout.boxBackgroundColor = ContextCompat.getColor(
                        textInputLayout.context,
                        R.color.white
                    )
                    // Blank or whitespace-only input never reaches the view model and only shows
                    // the empty-input warning.
                    if (editText.text != null && editText.text.toString().isNotBlank()) {
                        userListsViewModel.createUserList(editText.text.toString(), UserListsViewModel.ListCreatedPlace.VIDEO_PAGE)
                            .continueWith { task ->
                                if (!task.isFaulted && alertDialog.isShowing) {
                                    alertDialog.dismiss()
                                    val rvUserLists = view?.findViewById<EmptyRecyclerView>(R.id.rv_user_lists)
                                    // Reversed in the same way as in initViews, so the refreshed
                                    // grid keeps one consistent order.
                                    val userListsSorted = userListsViewModel.userLists.reversed()
                                    (rvUserLists?.adapter as? UserListsAdapter)?.setData(
                                        favoritesAmount = userListsViewModel.favouritesCount,
                                        userLists = userListsSorted
                                    )
                                    this@UserListsFragment.activity?.let {
                                        MessageBannerHelper.notifySuccess(it,
                                            Constants.SuccessMessageType.UserListCreation)
                                    }
                                    // Navigation is posted to the view queue and dropped if the
                                    // fragment has been detached by the time it runs.
                                    view?.post {
                                        if (!isAdded) return@post
                                        // The first element of the result pair is the new list's
                                        // id, narrowed to Int; for example, 42L becomes 42.
                                        val createdUserListId = task.result.first.toInt()
                                        userListsViewModel.getUserListItems(createdUserListId)
                                            ?.continueWith { task2 ->
                                                UserListDetailsFragment.navToThis(
                                                    userListItems = task2.result,
                                                    breadcrumb = pageProperties?.breadcrumb,
                                                    baseCategoryVO = baseCategoryVO,
                                                    createdPlace = task2.result.createdPlace
                                                )
                                            }
                                    }
                                } else {
                                    // Messages containing "java" are replaced with the default
                                    // headline, so raw exception text is not shown in the field.
                                    val errorMessage = if (task.error.message?.contains("java") == true) {
                                        getString(R.string.error_default_headline)
                                    } else {
                                        task.error.getReadableMessage()
                                            ?: getString(R.string.error_default_headline)
                                    }
                                    errorHandler(errorMessage)
                                }
                            }
                    } else {
                        errorHandler(getString(R.string.text_warning_empty_input))
                    }
                }
            }
        )
    }

    private fun initViews() {
        val rvUserLists = view?.findViewById<EmptyRecyclerView>(R.id.rv_user_lists)
        // If the view or the recycler view is missing, nothing is set up and no lists are loaded.
        rvUserLists?.let {
            val gridSpanCount = getBookmarksListGridSpanCount(rvUserLists.context)
            rvUserLists.layoutManager = GridLayoutManager(rvUserLists.context, gridSpanCount, GridLayoutManager.VERTICAL, false)
            // Shows 8 rectangular shimmer placeholders while the lists load.
            rvUserLists.customiseShimmerItems(8, R.layout.shimmer_rectangular_item_layout)
            rvUserLists.setLoadingDisplayView(view?.findViewById<LoadingDisplayView>(R.id.loadingDisplayView))
            rvUserLists.showProgressBar()
            // Fixed size lets the RecyclerView skip re-measuring itself when its content changes.
            rvUserLists.setHasFixedSize(true) // Helps us gain some performance as we aren't constantly measuring ourselves
            // If the fragment is no longer visible when loading finishes, no adapter is attached
            // and the progress bar is not hidden.
            userListsViewModel.initUserLists().continueWith { task ->
                if (isVisible) {
                    val adapter = UserListsAdapter(this)
                    adapter.setData(
                        favoritesAmount = userListsViewModel.favouritesCount,
                        userLists = task.result.reversed()
                    )
                    rvUserLists.hideProgressBar()
                    rvUserLists.adapter = adapter
                    // A pending target index takes priority; only when none is set does the
                    // onboarding auto-selection run.
                    targetVideoItemIndexOnStart?.let {
                        rvUserLists.post {
                            // The extra 500 ms delay after the post gives the grid time to bind
                            // holders before the target position is looked up.
                            view?.postDelayed({
                                if (!isAdded) return@postDelayed
                                targetVideoItemIndexOnStart?.let {
                                    val holder = rvUserLists.findViewHolderForAdapterPosition(it)
                                    holder?.itemView?.findViewById<View>(R.id.cv_root)?.performClick()
                                    // Cleared so that later runs of initViews do not repeat the
                                    // click.
                                    targetVideoItemIndexOnStart = null
                                }
                            }, 500)
                        }
                    } ?: handleCreatedRecentUserListOnOnboarding()
                }
            }
        }
    }

    override fun onViewClicked(item: UserList?, position: Int) {
        // Positions 0 and 1 are fixed cells (favourites and create), and only later positions
        // carry a real UserList.
        when(position) {
            0 -> {
                // Both refreshes run together, and continueWith runs after both finish, even if
                // one of them failed.
                Task.whenAll(listOf(
                        RefreshFavoritesCommand().execute(),
                        RefreshBookmarksCommand().execute()
                )).continueWith { _ ->
                    context?.let { loadedContext ->
                        videoListAccessor?.fetchVideos(loadedContext)?.onSuccess { task ->
                            val videos = task.result
                            val items = ArrayList<UserListItem>()
                            // Each video becomes an item whose id is the video id converted to
                            // Int, with type "Video" and its list index; for example, the first
                            // video with id 17 becomes UserListItem(17, "Video", 0, "").
                            videos.forEachIndexed { index, video ->
                                items.add(UserListItem(video.id.toInt(), "Video", index, ""))
                            }
                            val userList = UserListItemsResponse(FAVORITE_LIST_RESPONSE_ID, getString(R.string.text_favourites), items, null)
                            UserListDetailsFragment.navToThis(
                                userListItems = userList,
                                breadcrumb = pageProperties?.breadcrumb,
                                baseCategoryVO = baseCategoryVO,
                                createdPlace = userList.createdPlace
                            )
                        }
                    }
                }
            }
            1 -> {
                showCreateUserListDialog()
            }
            else -> {
                // A null item at a later position does nothing.
                item?.let {
                    // getUserListItems may return null, and then no navigation happens.
                    userListsViewModel.getUserListItems(item.id)?.continueWith { task ->
                        UserListDetailsFragment.navToThis(
                            userListItems = task.result,
                            breadcrumb = pageProperties?.breadcrumb,
                            baseCategoryVO = baseCategoryVO,
                            createdPlace = task.result.createdPlace
                        )
                    }
                }
            }
        }
    }

    /**
     * Determines amount of columns to display bookmarks in the rv based on device type and orientation.
     */
    private fun getBookmarksListGridSpanCount(context: Context) = if (context.resources.getBoolean(R.bool.is_tablet)) {
        // A tablet uses 5 columns in landscape and 3 in portrait, and any other device uses 2.
        if (InternalConfig.isLandscape(context)) 5 else 3
    } else {
        2
    }

}
