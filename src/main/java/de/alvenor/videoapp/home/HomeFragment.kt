/*
 * Builds and runs the home screen: a welcome header, a running-program banner, three recent-item
 * tiles, a horizontal list of video categories, a list of program foci, and purchase and trial
 * banners. onViewCreated fills every section once from the view model and the injected models.
 * EventBus events, which arrive only between onResume and onPause, later refresh single sections
 * or hide banners. Search-bar events start a text search, and the event that follows its
 * completion opens the result screen. Several steps wait for a setup command or a flow and then
 * retry on the view's message queue, so most delayed work first checks isAdded or that the view
 * still exists.
 */
package de.alvenor.videoapp.home

import android.content.Context
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.telbenor.widget.StartSnapHelper
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.model.SessionModel
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.command.setup.SetupCategoriesModelCommand
import de.alvenor.videoapp.global.command.setup.SetupProgramsModelsCommand
import de.alvenor.videoapp.global.decorations.HorizontalListDecoration
import de.alvenor.videoapp.global.events.PurchaseSuccessfulEvent
import de.alvenor.videoapp.global.events.SearchBarChangedEvent
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchUpdatedEvent
import de.alvenor.videoapp.global.searchFilters.fragment.ResultFragment
import de.alvenor.videoapp.global.searchFilters.views.NotificationFab
import de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.billing.SubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.home.adapters.VideoCategoriesHorizontalAdapter
import de.alvenor.videoapp.home.models.FirestoreRecentItemsModelEvent
import de.alvenor.videoapp.home.models.FirestoreRecentNewsModel
import de.alvenor.videoapp.home.models.FirestoreRecentTeachersModel
import de.alvenor.videoapp.home.models.FirestoreRecentVideosModel
import de.alvenor.videoapp.home.models.IRecentItemsModel
import de.alvenor.videoapp.home.viewModel.HomeViewModel
import de.alvenor.videoapp.home.views.RecentItemView
import de.alvenor.videoapp.onboarding.presentation.view.questions.QAPersonalisedOnboardingActivity
import de.alvenor.videoapp.programs.adapters.categories.ProgramCategoriesHorizontalAdapter
import de.alvenor.videoapp.programs.models.IUserProgramsModel
import de.alvenor.videoapp.programs.models.ProgramsModel
import de.alvenor.videoapp.programs.views.banner.ProgramBannerView
import de.alvenor.videoapp.programs.vos.ProgramFocusVO
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.purchase.SubscriptionPurchaseDialogFragment
import de.alvenor.videoapp.purchasePrompt.PurchasePromptBanner
import de.alvenor.videoapp.trial_banner.FreeTrialBanner
import de.alvenor.videoapp.userLists.viewModel.UserListsViewModel
import de.alvenor.videoapp.userLists.views.fragment.UserListsFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent

/**
 * Implements the click listeners of the recent tiles, both category adapters and the program
 * banner, so those views report clicks back here and the fragment forwards each choice to
 * HomeViewModel together with the current breadcrumb.
 */
class HomeFragment : ABaseFragment(),
    RecentItemView.OnClickListener,
    VideoCategoriesHorizontalAdapter.OnClickListener,
    ProgramCategoriesHorizontalAdapter.OnClickListener,
    ProgramBannerView.OnClickListener {

    /**
     * Created in onViewCreated before any list is set up; updateVideos and
     * updateProgramFociSection read it, so calling them earlier would throw because the property
     * is lateinit.
     */
    private lateinit var horizontalListDecoration: HorizontalListDecoration

    /**
     * View models come from Koin's viewModel delegate and are created on first access; the
     * collaborators below that use inject are also resolved lazily, on first use.
     */
    private val homeViewModel: HomeViewModel by viewModel()
    private val filterAndSearchViewModel: FilterAndSearchViewModel by viewModel()
    private val userListsViewModel: UserListsViewModel by viewModel()
    private val categoriesModel: ICategoriesModel by KoinJavaComponent.inject(ICategoriesModel::class.java)
    private val freeTrialBanner: FreeTrialBanner by KoinJavaComponent.inject(FreeTrialBanner::class.java)
    private val purchasePromptBanner: PurchasePromptBanner by KoinJavaComponent.inject(PurchasePromptBanner::class.java)
    private val trackingHelper: TrackingHelper by KoinJavaComponent.inject(TrackingHelper::class.java)

    /**
     * Unlike the injected fields, the three recent-item models are resolved with get while the
     * fragment object is being constructed, so Koin must be able to provide them at that moment.
     */
    private val recentTeachersModel: FirestoreRecentTeachersModel =
        KoinJavaComponent.get(FirestoreRecentTeachersModel::class.java)
    private val recentVideosModel: FirestoreRecentVideosModel =
        KoinJavaComponent.get(FirestoreRecentVideosModel::class.java)
    private val recentViewModel: FirestoreRecentNewsModel =
        KoinJavaComponent.get(FirestoreRecentNewsModel::class.java)
    private val mSessionModel: ISessionModel by KoinJavaComponent.inject(ISessionModel::class.java)
    private val userProgramsModel: IUserProgramsModel by KoinJavaComponent.inject(IUserProgramsModel::class.java)

    private val subscriptionTrialEligibilityHelper: ISubscriptionOfferEligibilityManager by KoinJavaComponent.inject(
        ISubscriptionOfferEligibilityManager::class.java
    )

    /**
     * Delay before the first banner check. handleBanners sets it to 0 after its first run, so the
     * first resume waits 2000 ms and later resumes check at once; showSubscriptionPurchaseDialog
     * waits half of it, which is 1000 ms before that first run and 0 afterwards.
     */
    private var bannerShowingDelayInMs = 2000L

    companion object {
        /**
         * Stores the page properties in the arguments bundle under the key "pageProperties", so
         * they are kept with the arguments when the fragment is re-created.
         */
        fun newInstance(pageProperties: PageProperties): HomeFragment {
            val fragment = HomeFragment()

            val args = Bundle().apply {
                putParcelable("pageProperties", pageProperties)
            }
            fragment.arguments = args

            return fragment
        }

        /**
         * Does not navigate itself: it builds the fragment through ViewstatesFactory and posts a
         * NavigateToFragmentEvent, so navigation happens in whichever subscriber handles that
         * event.
         */
        fun navToThis(breadcrumb: ArrayList<String>? = null) {
            val fragment = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.Home, breadcrumb)
            EventBus.getDefault().post(NavigateToFragmentEvent(fragment, false, true))
        }
    }

    override fun onStart() {
        super.onStart()
        // The flag lives on the view model, so the user lists are refreshed once per view-model
        // lifetime rather than on every start.
        if (!userListsViewModel.areUserListsSyncedOnStart) {
            userListsViewModel.areUserListsSyncedOnStart = true
            userListsViewModel.refreshUserLists()
        }
        // Filter options need a Context and are set up only if that has not happened yet; with no
        // context here they stay unset until a later start.
        context?.let {
            if (!filterAndSearchViewModel.areFilterOptionsInitialised()) {
                filterAndSearchViewModel.initFilterOptions(it)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause means none of the subscribed events reach
        // this fragment while it is paused or in the background.
        EventBus.getDefault().register(this)
        handleCreatedRecentUserListOnOnboarding()
        handleBanners()
    }

    private fun handleBanners() {
        // The check runs on the scroll view's queue after bannerShowingDelayInMs; if the view or
        // the scroll view is missing, nothing is scheduled and the delay keeps its current value.
        view?.findViewById<ScrollView>(R.id.scrollView)?.postDelayed({
            // The prompt banner comes first: each run starts at most one banner, and the trial
            // banner only when the prompt banner is not wanted.
            when {
                purchasePromptBanner.shouldShowPromptBanner() -> initPromptBanner()
                freeTrialBanner.shouldShowTrialBanner() -> initTrialBanner()
            }
            bannerShowingDelayInMs = 0
        }, bannerShowingDelayInMs)
    }

    private fun handleAutomaticShowPaymentAfterOnboarding() {
        // Falls back to the activity's base context and returns quietly if neither context exists.
        val context = context ?: activity?.baseContext ?: return
        // Requires Koin to bind the interface to SubscriptionOfferEligibilityManager; with any
        // other implementation this cast throws.
        val manager = subscriptionTrialEligibilityHelper as SubscriptionOfferEligibilityManager

        // Once showSubscriptionPurchaseDialog has marked the dialog as shown, this returns early
        // and the flow below is never collected again.
        if (manager.hasPurchaseDialogBeenShown(context = context)) {
            return
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels the collection when the view lifecycle drops below STARTED
            // and restarts it when it returns, so the flow is collected again after each return to
            // the screen.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                manager.isInitialisedFlow.collect {
                    when (it) {
                        true -> {
                            // The offer is shown only to users eligible for a trial whose session
                            // data has no pass expiry date; a missing session also counts as
                            // having no expiry.
                            val showTrialDialog = manager.isEligibleForTrialOffer &&
                                    mSessionModel.sessionData?.passExpiresAt == null

                            if (showTrialDialog) {
                                // Switches to the main thread before showing the dialog, because
                                // showing it touches views.
                                withContext(Dispatchers.Main) {
                                    showSubscriptionPurchaseDialog(context = context, manager)
                                }
                            }
                        }
                        else -> {
                            // NO OP
                        }
                    }
                }
            }
        }
    }

    private fun showSubscriptionPurchaseDialog(
        context: Context,
        manager: SubscriptionOfferEligibilityManager
    ) {
        (activity as? MainActivity)?.setBlockingViewVisibility(View.VISIBLE, true, true)
        // Shows the blocking view first and opens the dialog after half the banner delay; the
        // shown flag is written inside the delayed runnable, together with the navigation.
        view?.postDelayed({
            manager.markPurchaseDialogAsShown(context = context)
            SubscriptionPurchaseDialogFragment.navToThis(breadcrumb = pageProperties?.breadcrumb, false)
        }, bannerShowingDelayInMs / 2)
    }

    private fun handleCreatedRecentUserListOnOnboarding() {
        val context = requireContext()
        // Reads the onboarding flag with false as its default. When the flag is set and a
        // UserFavorites category exists, shows the blocking view and opens that list. This check
        // runs on every resume.
        if (QAPersonalisedOnboardingActivity.getUserListCreatedOnOnboard(context, false)) {
            val favoritesUserList = categoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.UserFavorites)

            favoritesUserList?.let {
                (activity as? MainActivity)?.setBlockingViewVisibility(View.VISIBLE, true, true)
                UserListsFragment.navToThis(breadcrumb = pageProperties?.breadcrumb, it)
            }
        }
    }

    override fun onPause() {
        // Unregisters before super.onPause, matching the registration made after super.onResume.
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        horizontalListDecoration = HorizontalListDecoration(view.context)

        // Each update reads whatever data is present now; the program banner and the video list
        // start their own setup command and retry when their data is not ready yet.
        updateHeaderSection()

        updateProgramBanner()
        updateRecentItemsSection()
        updateVideosSection()
        updateProgramFociSection()

        (activity as? MainActivity)?.initSearchView()

        val scrollView = view.findViewById<ScrollView>(R.id.scrollView)
        // Connects the activity's filter button to the scroll view through NotificationFab, then
        // scrolls to the top so a re-created view starts at the header.
        NotificationFab.initFabInScrollableView(scrollView, (activity as MainActivity).mFilterBtn)
        scrollView?.smoothScrollTo(0, 0)

        // Called last because it uses viewLifecycleOwner, which is available only once the view
        // has been created.
        handleAutomaticShowPaymentAfterOnboarding()
    }

    private fun initTrialBanner() {
        view?.post {
            // Checked when the posted runnable runs, because the fragment may have been detached
            // between posting and running.
            if (isAdded) {
                val trialBannerFrame = view!!.findViewById<View>(R.id.trial_banner)
                freeTrialBanner.showIfNeeded(trialBannerFrame, object : FreeTrialBanner.OnItemClickListener {
                    // The banner supplies the trial day number, which is passed to tracking along
                    // with the click.
                    override fun onButtonClicked(trialDayNumber: Int) {
                        val view = view ?: return

                        view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

                        SubscriptionPurchaseDialogFragment.navToThis(breadcrumb = pageProperties?.breadcrumb, false)
                        freeTrialBanner.trackClick(view.context, trialDayNumber)
                    }
                })
            }
        }
    }

    private fun initPromptBanner() {
        val offerEligibilityManager = subscriptionTrialEligibilityHelper as SubscriptionOfferEligibilityManager

        view?.post {
            // Eligibility for a trial is read when the runnable runs, and it decides which variant
            // of the banner showIfNeeded receives.
            if (isAdded && view != null) {
                val promptBannerFrame = view!!.findViewById<View>(R.id.prompt_banner)

                purchasePromptBanner.showIfNeeded(
                    isEligibleForTrialOffer = offerEligibilityManager.isEligibleForTrialOffer,
                    bannerView = promptBannerFrame,
                    callback = object : PurchasePromptBanner.OnItemClickListener {
                        override fun onButtonClicked() {
                            // Handling of the click is posted again to the view's queue and stops
                            // early if the view is gone by then.
                            view?.post {
                                val view = view ?: return@post

                                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

                                SubscriptionPurchaseDialogFragment.navToThis(breadcrumb = pageProperties?.breadcrumb, false)
                                purchasePromptBanner.trackClick()
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * Runs on the main thread for any session-model event and checks the banners again after a
     * fixed 2000 ms, with the same order as handleBanners but without changing
     * bannerShowingDelayInMs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPurchaseSuccessful(event: SessionModel.SessionModelEvent) {
        view?.postDelayed({
            if (isAdded) {
                when {
                    purchasePromptBanner.shouldShowPromptBanner() -> initPromptBanner()
                    freeTrialBanner.shouldShowTrialBanner() -> initTrialBanner()
                }
            }
        }, 2000L)
    }

    /**
     * Overload for a completed purchase: after 2000 ms it hides both banner frames, but only if
     * the session then reports a valid pass.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPurchaseSuccessful(event: PurchaseSuccessfulEvent) {
        view?.postDelayed({
            if (isAdded && mSessionModel.hasValidPass()) {
                val trialBannerFrame = view!!.findViewById<View>(R.id.trial_banner)
                val promptBannerFrame = view!!.findViewById<View>(R.id.prompt_banner)
                freeTrialBanner.hide(trialBannerFrame)
                purchasePromptBanner.hide(promptBannerFrame)
            }
        }, 2000L)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSearchBarEventChanged(event: SearchBarChangedEvent) {
        // Collapsing and resetting both clear the search, and resetting also collapses the search
        // bar; any other key is ignored.
        when (event.eventKey) {
            SearchBarChangedEvent.SearchBarChangedEventKey.isCollapsed -> filterAndSearchViewModel.resetSearch()
            SearchBarChangedEvent.SearchBarChangedEventKey.isSubmitted -> {
                val activity = (activity as? MainActivity)

                // Blank text is ignored. Otherwise the blocking view is shown and stays until
                // onFilterVideosModelEvent receives OnFilterOrSearchUpdatedEvent and hides it.
                if (event.text.isNotBlank()) {
                    activity?.setBlockingViewVisibility(View.VISIBLE, true, false)
                    context?.let { filterAndSearchViewModel.performTextualSearch(context = it, keywords = event.text, false) }
                    // The tracked properties are read from submittedFilters right after the search
                    // has been started.
                    trackingHelper.trackMixpanelEvent("Video search", filterAndSearchViewModel.submittedFilters)
                }
            }
            SearchBarChangedEvent.SearchBarChangedEventKey.isResetted -> {
                filterAndSearchViewModel.resetSearch()
                (activity as? MainActivity)?.searchBar?.setExpanded(false)
            }
            else -> {
                // NO-OP
            }
        }
    }

    override fun onClickBanner(userProgramVO: UserProgramVO) {
        homeViewModel.showProgramUnitScreen(breadcrumb = pageProperties?.breadcrumb, userProgramVO = userProgramVO)
    }

    override fun onRecentItemViewClicked(recentItemType: RecentItemType?) {
        // Clicks are dropped when the view model reports that no content is available for this
        // breadcrumb.
        if (!homeViewModel.isContentAvailable(pageProperties?.breadcrumb)) {
            return
        }

        recentItemType?.let {
            // The tile type's tag names the dialog, so a second tap while a fragment with that tag
            // exists does not open a duplicate.
            val existingFragment = activity?.supportFragmentManager?.findFragmentByTag(it.tag)

            if (existingFragment == null) {
                // The factory result is cast to DialogFragment, so every RecentItemType.type
                // reaching this point must map to a dialog fragment or the cast throws.
                activity?.supportFragmentManager?.let { supportFragmentManager ->
                    (ViewstatesFactory.makeFragment(it.type, pageProperties?.breadcrumb) as DialogFragment).show(
                        supportFragmentManager,
                        it.tag
                    )
                }
            }
        }
    }

    override fun onClickCategoryItem(categoryVO: FirestoreCategoryVO) {
        homeViewModel.showVideosListScreen(breadcrumb = pageProperties?.breadcrumb, categoryVO = categoryVO)
    }

    /**
     * The parameter type picks the overload: clicks from the program-focus adapter arrive here and
     * pass the whole pageProperties, while clicks on video categories pass only the breadcrumb.
     */
    override fun onClickCategoryItem(programFocusVO: ProgramFocusVO) {
        homeViewModel.showProgramListScreen(pageProperties = pageProperties, programFocusVO = programFocusVO)
    }

    override fun getNavigationBarTitle(context: Context): String {
        return context.getString(R.string.title_home)
    }

    /**
     * Without a threadMode this runs on the posting thread, so the update is posted to the view's
     * queue and skipped if the fragment is no longer added.
     */
    @Subscribe
    fun onEvent(event: FirestoreRecentItemsModelEvent) {
        view?.post {
            if (isAdded) {
                updateRecentItemsSection()
            }
        }
    }

    /**
     * Also runs on the posting thread and calls updateProgramFociSection directly; that method
     * uses requireView, and the view exists while the fragment is resumed and registered.
     */
    @Subscribe
    fun onEvent(event: ProgramsModel.ProgramsModelEvent) {
        updateProgramFociSection()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFilterVideosModelEvent(event: OnFilterOrSearchUpdatedEvent) {
        bindSearchResultFragment(isSearchMode = event.isSearchMode)
    }

    private fun bindSearchResultFragment(isSearchMode: Boolean) {
        val activity = (activity as? MainActivity)

        // Hides the blocking view shown when the search was submitted, then opens the result
        // screen with the Search category.
        activity?.setBlockingViewVisibility(View.GONE, false, false)

        ResultFragment.navToThis(
            isSearchMode, true,
            categoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.Search), false
        )
    }

    private fun updateHeaderSection() {
        val headerTitleTextView = view?.findViewById<TextView>(R.id.headerTitleTextView)

        view?.findViewById<Button>(R.id.button_my_yoga_easy)?.apply {
            setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                onClickHeader()
            }
        }

        // With a first name, the name is formatted into the welcome string; a blank or
        // whitespace-only name uses the variant without a name.
        val headerTitleText = if (homeViewModel.firstName.isNotBlank()) {
            String.format(getString(R.string.home_header_welcome_title), homeViewModel.firstName)
        } else {
            getString(R.string.home_header_welcome_title_no_name)
        }

        headerTitleTextView?.text = headerTitleText
    }

    private fun updateProgramBanner() {
        // The view model decides with a context that may be null; when it says no, the banner view
        // is left as it is in the layout.
        if (!homeViewModel.shouldShowRunningProgrammesBannerSection(context)) {
            return
        }

        val programBannerView = view?.findViewById<ProgramBannerView>(R.id.programBannerView)
        initProgramBanner(programBannerView, this)
        // If no current program is known yet, runs the programs setup command and tries again one
        // second after it completes, only while still added; the banner stays hidden if the
        // program is still null then.
        if (programBannerView?.userProgramVO == null) {
            activity?.let {
                SetupProgramsModelsCommand(it).execute().continueWith {
                    view?.postDelayed({
                        if (isAdded) {
                            initProgramBanner(programBannerView, this@HomeFragment)
                        }
                    }, 1000)
                }
            }
        }
    }

    private fun initProgramBanner(programBannerView: ProgramBannerView?, fragment: HomeFragment) {
        programBannerView?.setClickListener(fragment)
        // Visibility follows the program, so a null current program hides the banner.
        programBannerView?.userProgramVO = fragment.userProgramsModel.currentUserProgram
        programBannerView?.setVisible(programBannerView.userProgramVO != null)
    }

    private fun updateRecentItemsSection() {
        // Returns without any change if any of the three tiles is missing from the layout.
        val firstRecentItemView = view?.findViewById<RecentItemView>(R.id.firstRecentItem) ?: return
        val secondRecentItemView = view?.findViewById<RecentItemView>(R.id.secondRecentItem) ?: return
        val thirdRecentItemView = view?.findViewById<RecentItemView>(R.id.thirdRecentItem) ?: return

        // The tiles share one parent, which is shown or hidden as a whole.
        val parent = firstRecentItemView.parent as? View

        if (homeViewModel.shouldShowRecentItemSection(context)) {
            parent?.visibility = View.VISIBLE

            // Tiles map in order to videos, teachers and news, each with its own recent-items
            // model.
            updateRecentItemView(firstRecentItemView, recentVideosModel, RecentItemType.Videos)
            updateRecentItemView(secondRecentItemView, recentTeachersModel, RecentItemType.Teachers)
            updateRecentItemView(thirdRecentItemView, recentViewModel, RecentItemType.News)
        } else {
            parent?.visibility = View.GONE
        }
    }

    private fun updateVideosSection() {
        val fragment = this

        requireView().findViewById<TextView>(R.id.sectionTitle).setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            onClickVideosTitle()
        }

        updateVideos()

        val recyclerViewVideos = view?.findViewById<RecyclerView>(R.id.recyclerViewVideos)
        recyclerViewVideos?.post {
            // Kotlin binds && tighter than ||, so setup runs when the fragment is visible with no
            // adapter, or when an adapter has zero items. For example, a null adapter on a
            // fragment that is not visible gives false, then null == 0, also false, so setup is
            // skipped.
            if (isVisible && recyclerViewVideos.adapter == null || recyclerViewVideos.adapter?.itemCount == 0) {
                // After the categories setup completes, updateVideos runs again to bind the loaded
                // data.
                SetupCategoriesModelCommand().execute().continueWith {
                    fragment.updateVideos()
                }
            }
        }
    }

    private fun updateVideos() {
        val categoriesLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // Nothing is configured while the view model has no video category; the adapter is
        // replaced only when subcategories is non-null.
        homeViewModel.getAlveNorVideosCategoryVO()?.let {
            view?.findViewById<RecyclerView>(R.id.recyclerViewVideos)?.apply {
                setHasFixedSize(true)
                // Removing before adding keeps exactly one copy of the decoration when this method
                // runs repeatedly.
                removeItemDecoration(horizontalListDecoration)
                addItemDecoration(horizontalListDecoration)
                layoutManager = categoriesLayoutManager
                it.subcategories?.let {
                    adapter = VideoCategoriesHorizontalAdapter(requireActivity(), it, this@HomeFragment)
                }

                // A SnapHelper throws if the RecyclerView already has a fling listener, so this
                // check skips attaching on repeated calls.
                if (onFlingListener == null) {
                    StartSnapHelper().attachToRecyclerView(view?.findViewById(R.id.recyclerViewVideos))
                }
            }
        }
    }

    private fun updateProgramFociSection() {
        val fragment = this

        requireView().findViewById<TextView>(R.id.sectionTitlePrograms).setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            onClickProgramTitle()
        }

        val categoriesLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Each call builds a new adapter from the current list of program foci, replacing the
        // previous adapter.
        val categoriesAdapter = ProgramCategoriesHorizontalAdapter(
            requireActivity(),
            homeViewModel.getProgramFocusVOs(),
            fragment
        )

        val recyclerViewPrograms = requireView().findViewById<RecyclerView>(R.id.recyclerViewPrograms)
        recyclerViewPrograms.apply {
            setHasFixedSize(true)
            removeItemDecoration(horizontalListDecoration)
            addItemDecoration(horizontalListDecoration)
            layoutManager = categoriesLayoutManager
            adapter = categoriesAdapter

            if (onFlingListener == null) {
                StartSnapHelper().attachToRecyclerView(recyclerViewPrograms)
            }
        }
    }

    private fun updateRecentItemView(item: RecentItemView, model: IRecentItemsModel, newsType: RecentItemType) {
        item.onClickListener = this
        item.newsType = newsType
        // The unseen state comes from the model for this tile's type and needs an attached
        // context.
        item.hasUnseenElements = model.hasUnseen(requireContext())
        // A null list counts as size 0 and disables the tile; for example, 3 latest items enable
        // it.
        item.isEnabled = (model.latestItems?.size ?: 0) > 0
        // Requests a new layout so the tile is measured again after its properties change.
        item.requestLayout()
    }

    private fun onClickHeader() {
        homeViewModel.showMyAlveNorScreen(breadcrumb = pageProperties?.breadcrumb)
    }

    private fun onClickVideosTitle() {
        homeViewModel.showVideoCategoriesScreen(breadcrumb = pageProperties?.breadcrumb)
    }

    private fun onClickProgramTitle() {
        // The screen title is resolved here and passed on, because the view model receives no
        // Context.
        val title = getString(R.string.title_yoga_programs)
        homeViewModel.showProgramCategoriesScreen(breadcrumb = pageProperties?.breadcrumb, title = title)
    }

    override fun onDetach() {
        val mainActivity = activity as? MainActivity
        mainActivity?.run {
            // Hides the activity's search-bar background on detach; this runs before
            // super.onDetach, while activity still refers to the host.
            findViewById<View>(R.id.view_search_bar_background)?.visibility = View.GONE
        }

        super.onDetach()
    }
}
