/*
 * Hosts a filter screen that swaps child filter pages (options list, style, more, teacher, level,
 * efforts, video duration) in its own child fragment manager, keyed by string tags, and keeps the
 * header, reset button, menu icon and submit button in step with the page shown. Child pages
 * report picks through the FilterScreenCallback methods, which edit the applied-id lists in an
 * activity-shared view model and call applyFilters; the OnFilterOrSearchUpdatedEvent that arrives
 * over EventBus then refreshes counts, the floating filter button and the loading state. The
 * companion object keeps the activity's toolbar visibility, status bar flags and colour captured
 * in onCreateView, so updateGlobalViews can change them on start and restore them on stop.
 * Portrait stacks pages on a back stack, while tablet landscape keeps the options list in a left
 * column and shows the chosen page on the right. The current page tag and search mode survive
 * recreation through the saved instance state.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.chip.Chip
import de.telbenor.events.ConnectivityChangedEvent
import de.telbenor.models.ConnectivityModel
import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.events.NoInternetEvent
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.searchFilters.data.dataModel.BaseFilterOptionResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterCategoryTeacher
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchUpdatedEvent
import de.alvenor.videoapp.global.searchFilters.events.OnFilterUpdateSubmittedEvent
import de.alvenor.videoapp.global.searchFilters.views.BlockableAppBarLayoutBehavior
import de.alvenor.videoapp.global.searchFilters.views.NotificationFab
import de.alvenor.videoapp.global.searchFilters.views.materialMenu.MaterialMenuDrawable
import de.alvenor.videoapp.global.searchFilters.views.materialMenu.MaterialMenuView
import de.alvenor.videoapp.global.views.LoadingDisplayView
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.java.KoinJavaComponent

/**
 * Implements FilterScreenCallback so each child page, built with newInstance(this), sends value
 * changes, resets, page switches and submits back to this fragment.
 */
class FilterMainFragment : ABaseFragment(), FilterScreenCallback {

    // Made through Koin, so a screen restored before the activity made it still gets the activity's.
    private val filterAndSearchViewModel: FilterAndSearchViewModel by sharedViewModel()

    /**
     * Checked in onResume; while offline the screen posts NoInternetEvent and skips the rest of
     * its resume work.
     */
    private val mConnectivityModel: IConnectivityModel by KoinJavaComponent.inject(IConnectivityModel::class.java)

    /**
     * Set in onCreateView from the current configuration; picks the container for the options
     * page, the transition animations and whether child pages go on the back stack.
     */
    var isLandscape = false

    /**
     * Read from the R.bool.is_tablet resource; only the tablet-and-landscape pair gives the
     * two-column layout, so a phone in landscape still behaves as a single column.
     */
    var isTablet = false

    companion object {

        /**
         * Also compared against currentScreen in several branches, where it is handled like the
         * options page.
         */
        const val TAG = "FilterMainFragment"
        /**
         * Bundle keys written in onSaveInstanceState and read back in onCreate.
         */
        private const val CURRENT_SCREEN_KEY = "currentScreen"
        private const val IS_SEARCH_MODE_KEY = "isSearchMode"
        /**
         * Length of the count animation on the submit button; animateNumberChange uses zero
         * instead when the target count is zero.
         */
        private const val ON_BUTTON_NUMBER_ANIMATION_DURATION_IN_MS = 220L
        /**
         * Wait before the loading spinner replaces the submit button's label; loading that ends
         * sooner never shows it, because showIsLoading(false) cancels the pending job.
         */
        private const val LOADING_ON_BUTTON_DELAY_IN_MS = 600L
        /**
         * These companion fields are shared by every instance: onCreateView captures the
         * activity's state into them and updateGlobalViews reads them to put that state back.
         */
        private var previousToolbarVisibility = 0
        private var previousStatusBarIconColorStatus = 0
        /**
         * Opaque white, used when there is no activity window to read the colour from.
         */
        private var previousStatusBarColor: Int = 0xffffffff.toInt()
        /**
         * The count last written on the submit button, used as the start value of the next count
         * animation; in the companion it carries over to the next instance of this screen.
         */
        private var lastVideoMatchCount = 0
        /**
         * Used only to find the Search category when a submit leads to the result screen.
         */
        private val mCategoriesModel: ICategoriesModel by KoinJavaComponent.inject(ICategoriesModel::class.java)
        /**
         * The pending delayed spinner job; each showIsLoading call cancels it, so only the latest
         * show or hide request takes effect.
         */
        private var loadingJob: Job? = null

        /**
         * Puts the page properties into the arguments bundle, which Android keeps when it
         * recreates the fragment.
         */
        fun newInstance(pageProperties: PageProperties): FilterMainFragment {
            val fragment = FilterMainFragment()
            val args = Bundle()
            args.putParcelable("pageProperties", pageProperties)
            fragment.arguments = args
            return fragment
        }

        /**
         * The mode is set before the navigation event is posted, and onSaveInstanceState stores
         * it, so a recreated screen keeps it.
         */
        fun navToThis(isSearch: Boolean) {
            val filterMainFragment =
                ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.FilterScreen) as FilterMainFragment
            filterMainFragment.isSearchMode = isSearch
            EventBus.getDefault().post(NavigateToFragmentEvent(filterMainFragment, true, false))
        }

        /**
         * Builds one selectable chip for a filter option; the chip id is the option id so callers
         * can tell chips apart by option.
         */
        fun createChipView(
            inflater: LayoutInflater,
            filterOption: BaseFilterOptionResponse,
            isChecked: Boolean,
            isDisabled: Boolean,
            clickListener: CompoundButton.OnCheckedChangeListener
        ): Chip {
            // Inflated with no parent, so the container that later adds the chip supplies its
            // layout params.
            val chip = inflater.inflate(R.layout.layout_chip_item, null, false) as Chip
            chip.id = filterOption.id
            chip.text = filterOption.label
            chip.isEnabled = !isDisabled
            chip.typeface = ResourcesCompat.getFont(inflater.context, R.font.source_sans_pro_semi_bold)
            // A disabled chip gets no listener and keeps its inflated checked state; an enabled
            // chip has its state set before the listener is attached, so the initial state does
            // not fire a change.
            if (isDisabled) {
                chip.setOnCheckedChangeListener(null)
            } else {
                chip.isChecked = isChecked
                chip.isSelected = isChecked
                chip.setOnCheckedChangeListener(clickListener)
            }

            return chip
        }

        /**
         * Shows or hides a shadow under the button: black or transparent spot shadow colour where
         * the platform supports it, else a 0.5 dp elevation and translationZ.
         */
        fun setButtonShadowVisibility(button: Button, addShadowToSubmitButton: Boolean) {
            try {
                // outlineSpotShadowColor exists only from API 28; on older platforms the call
                // throws NoSuchMethodError and the catch block takes over.
                button.outlineSpotShadowColor = ContextCompat.getColor(button.context, if (addShadowToSubmitButton) R.color.black else R.color.transparent)
            } catch (e: NoSuchMethodError) {
                // fall back to elevation when the shadow color can't be set
                val elevation = if (addShadowToSubmitButton) ViewUtils.convertDpToPixel(0.5f, button.context) else 0F
                button.elevation = elevation

                val translationZ = if (addShadowToSubmitButton) ViewUtils.convertDpToPixel(0.5f, button.context) else 0F
                button.translationZ = translationZ
            }
        }

        /**
         * Switches the activity between filter-screen chrome and its earlier chrome. With
         * resetToolbar false the toolbar is hidden, true restores its saved visibility;
         * resetStatusBar true restores the saved flags and animates back to the saved colour.
         * Example: onStart passes all false, so the toolbar goes, the light status bar flag is set
         * and the colour animates from the saved colour to the filter-screen colour; onStop passes
         * true, true, so the reverse happens. Runs posted on the decor view and skips work once
         * the activity is finishing.
         */
        fun updateGlobalViews(activity: MainActivity?, resetStatusBar: Boolean, resetToolbar: Boolean, makeStatusBarTransparent: Boolean = false) {
            activity?.window?.decorView?.post {
                if (activity.isFinishing) {
                    return@post
                }
                activity.findViewById<View>(R.id.toolbarHolder)?.visibility = if (!resetToolbar) View.GONE else previousToolbarVisibility
                activity.window?.run {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 the light-status-bar flag gives dark icons on the light
                        // filter background; a transparent status bar also keeps this flag.
                        decorView.systemUiVisibility = if (resetStatusBar && !makeStatusBarTransparent) previousStatusBarIconColorStatus else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    } else {
                        // Before API 23 the translucent flag is cleared and system-bar drawing
                        // enabled, so the statusBarColor set below takes effect.
                        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    }

                    // STATUS BAR BACKGROUND
                    val startColor = if (!resetStatusBar) previousStatusBarColor else ContextCompat.getColor(activity, R.color.status_bar_color_filter_screen)
                    val endColor = if (makeStatusBarTransparent) ContextCompat.getColor(activity, R.color.transparent) else if (!resetStatusBar) ContextCompat.getColor(activity, R.color.status_bar_color_filter_screen) else previousStatusBarColor

                    ValueAnimator.ofObject(ArgbEvaluator(), startColor, endColor).also { anim ->
                        anim.duration = 300L
                        anim.addUpdateListener {
                            val animatedValue = anim.animatedValue as Int
                            statusBarColor = animatedValue
                        }
                        // Started only when the window is not already at the target colour, so
                        // repeated calls with the same arguments do nothing visible.
                        if (statusBarColor != endColor) {
                            anim.start()
                        }
                    }
                }
            }
        }
    }

    /**
     * Screen mode:
     * True -> SearchMode
     * False -> FilterMode
     */
    private var isSearchMode = false

    /**
     * Tag of the page in the main container; it starts at the options page and changes only in
     * showFilterScreen for main-container targets. It decides what reset, submit and back do and
     * which landscape layout applies.
     */
    private var currentScreen = "FilterOptionsFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh screen always starts on the options page; a restored one returns to its saved
        // page.
        currentScreen = savedInstanceState?.getString(CURRENT_SCREEN_KEY) ?: "FilterOptionsFragment"
        // With no saved state the value set by navToThis is kept.
        isSearchMode = savedInstanceState?.getBoolean(IS_SEARCH_MODE_KEY, isSearchMode) ?: isSearchMode
    }

    /**
     * Captures the activity's toolbar visibility, status bar flags and colour before onStart
     * alters them, so onStop can restore them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        previousStatusBarIconColorStatus = activity?.window?.decorView?.systemUiVisibility ?: -1
        previousToolbarVisibility = activity?.findViewById<View>(R.id.toolbarHolder)?.visibility ?: View.VISIBLE
        previousStatusBarColor = activity?.window?.statusBarColor ?: 0xffffffff.toInt()

        // A missing context counts as not a tablet.
        isTablet = context?.resources?.getBoolean(R.bool.is_tablet) ?: false
        isLandscape = (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        return inflater.inflate(R.layout.layout_filter_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The screen is rebuilt also after a restore: restored child screens have no callback.
        // Filter options load once per activity-scoped view model. The screen builds only
        // after loading finishes, and not if the activity is finishing by then.
        if (!filterAndSearchViewModel.areFilterOptionsInitialised()) {
            // The activity is captured now so the loading indicator can still be cleared after
            // this fragment has gone away.
            val mainActivity = activity as? MainActivity
            mainActivity?.setIsLoading(true)
            filterAndSearchViewModel.initFilterOptions(view.context).continueWith {
                // Cleared through the activity window, so it is cleared even if this view is gone by then.
                mainActivity?.window?.decorView?.post {
                    mainActivity?.setIsLoading(false)
                }
                // Posting to the view queues initViews on the UI thread and skips it if the
                // activity is finishing by the time it runs.
                view.post {
                    if (activity?.isFinishing == true) {
                        return@post
                    }
                    initViews()
                }
            }
        } else {
            initViews()
        }
    }

    /**
     * Finds the header views, adds the app bar and button listeners, then places the pages for the
     * current orientation; the listeners are added on each call, so it runs once per created view.
     */
    private fun initViews() {
        val mAppBar: AppBarLayout = requireView().findViewById(R.id.app_bar)
        val mFilterLogo: ImageView = requireView().findViewById(R.id.iv_filter_icon)
        val mFilterChildTitle: TextView = requireView().findViewById(R.id.tv_group_child_1_title)
        val mFilterChildDescription: TextView = requireView().findViewById(R.id.tv_description)
        val mToolbarTitle: TextView = requireView().findViewById(R.id.tv_toolbar_title)
        val mInternalToolbar: Toolbar = requireView().findViewById(R.id.internal_toolbar)
        val mResetAllButton: TextView = requireView().findViewById(R.id.tv_reset_global)
        val mMenuMaterialButton: MaterialMenuView = requireView().findViewById(R.id.material_menu_button)
        val mSubmitButton: Button = requireView().findViewById(R.id.buttonSubmit)

        // ADD APP BAR EVENT LISTENER
        mAppBar.addOnOffsetChangedListener { appBarLayout, offset ->
            val alphaOffset = abs(1 - abs(offset).toFloat() / (appBarLayout?.totalScrollRange ?: 1))
            mFilterLogo?.alpha = alphaOffset - 0.6f
            if(alphaOffset > 0.64f) {
                mFilterChildTitle?.scaleX = alphaOffset
                mFilterChildTitle?.scaleY = alphaOffset
            }
            mFilterChildDescription?.alpha = alphaOffset - 0.3f

            // Fully expanded: logo and description fully shown, toolbar title hidden, toolbar
            // transparent.
            if (offset == 0) {
                mFilterLogo?.alpha = 1f
                mToolbarTitle?.alpha = 0f
                mFilterChildDescription?.alpha = 1f
                mInternalToolbar?.setBackgroundColor(ContextCompat.getColor(mInternalToolbar.context, R.color.transparent))
            } else if (abs(offset) >= (appBarLayout?.totalScrollRange ?: Int.MIN_VALUE)) {
                mToolbarTitle?.alpha = 1f
                mFilterLogo?.alpha = 0f
                mToolbarTitle?.alpha = 1f
                mFilterChildDescription?.alpha = 0f
                mInternalToolbar?.setBackgroundColor(ContextCompat.getColor(mInternalToolbar.context, R.color.colorBackground))
            } else {
                mToolbarTitle?.alpha = 0f
                mInternalToolbar?.setBackgroundColor(ContextCompat.getColor(mInternalToolbar.context, R.color.transparent))
            }
        }

        // ADD EVENT LISTENERS ON VIEWS
        mResetAllButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            it.post {
                view?.post {
                    if (activity?.isFinishing == true || !isAdded) {
                        return@post
                    }
                    when (currentScreen) {
                        "FilterStyleFragment" -> {
                            onFilterValueChanged("FilterStyleFragment", resetFilterValue = true)
                        }
                        "FilterMoreFragment" -> {
                            onFilterValueChanged("FilterMoreFragment", resetFilterValue = true)
                        }
                        "FilterTeacherFragment" -> {
                            onFilterValueChanged("FilterTeacherFragment", resetFilterValue = true)
                        }
                        "FilterOptionsFragment" -> {
                            onResetAllRequested()
                        }
                        "FilterLevelFragment" -> {
                            onFilterValueChanged("FilterLevelFragment", resetFilterValue = true)
                        }
                        "FilterEffortsFragment" -> {
                            onFilterValueChanged("FilterEffortsFragment", resetFilterValue = true)
                        }
                        "FilterVideoDurationFragment" -> {
                            onFilterValueChanged("FilterVideoDurationFragment", resetFilterValue = true)
                        }
                    }
                }
            }
        }
        // The menu icon acts as back through the activity, and only while this fragment is
        // visible.
        mMenuMaterialButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            it.post {
                if (activity?.isFinishing == true || !isAdded || !isVisible) {
                    return@post
                }
                (requireActivity() as MainActivity).onBackPressed()
            }
        }
        // On the options page submit applies the filters; on any other page it acts as back,
        // returning to the options list.
        mSubmitButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            it.post {
                if (activity?.isFinishing == true || !isAdded) {
                    return@post
                }
                if (currentScreen == "FilterOptionsFragment") {
                    onSubmitFilterRequested()
                } else if (isVisible) {
                    (requireActivity() as MainActivity).onBackPressed()
                }
            }
        }

        // DEPENDING ON ORIENTATION, REPLACE FILTER FRAGMENT WITH FILTER OPTIONS OR OPTIONS+SCREEN
        if (!isLandscape) {
            if (currentScreen == FilterMainFragment.TAG) {
                showFilterScreen("FilterOptionsFragment")
            } else {
                // Saved first because the options call below sets currentScreen to the options
                // tag.
                val screenTag = currentScreen
                showFilterScreen("FilterOptionsFragment")
                showFilterScreen(screenTag)
            }
        } else {
            // Landscape: the options list always goes in the left column, which leaves
            // currentScreen unchanged, and the current page follows in the main container unless
            // it is the options page itself.
            showFilterScreen("FilterOptionsFragment", R.id.fl_filter_options_landscape)
            if (currentScreen != FilterMainFragment.TAG && currentScreen != "FilterOptionsFragment") {
                showFilterScreen(currentScreen)
            }
        }
    }

    /**
     * Maps 0 to 3 to the menu icon states and throws on any other value; refreshRelatedViews
     * passes only 1 or 2.
     */
    private fun intToState(state: Int): MaterialMenuDrawable.IconState {
        return when (state) {
            0 -> MaterialMenuDrawable.IconState.BURGER
            1 -> MaterialMenuDrawable.IconState.ARROW
            2 -> MaterialMenuDrawable.IconState.X
            3 -> MaterialMenuDrawable.IconState.CHECK
            else -> throw IllegalArgumentException("This state is not implemented")
        }
    }

    /**
     * Replaces the page in the target container and refreshes the header for it. A null activity
     * makes the first check true as well, so nothing runs without an activity.
     */
    private fun showFilterScreen(screenToNavigateTag: String, targetResourceId: Int = R.id.filter_screen_container) {
        if (activity?.isFinishing != false || !isAdded) {
            return
        }
        var fragmentTransaction: FragmentTransaction = childFragmentManager.beginTransaction()
        // Portrait pages slide in both ways; landscape slides in and fades out, the right-hand
        // column being the only one that changes.
        if (!isLandscape) {
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
        }

        // Hidden for every page; only the options page branch shows it again.
        val mToolBarBottomCoverShadow = view?.findViewById<View>(R.id.toolbarBottomShadowCover)
        mToolBarBottomCoverShadow?.visibility = View.GONE

        when (screenToNavigateTag) {
            "FilterStyleFragment" -> {
                fragmentTransaction = fragmentTransaction
                    .replace(targetResourceId, FilterStyleFragment.newInstance(this))
                // Only portrait pages get back-stack entries; in landscape each new page replaces
                // the last without one.
                if (!isLandscape) {
                    fragmentTransaction.addToBackStack(screenToNavigateTag)
                }
            }
            "FilterMoreFragment" -> {
                fragmentTransaction = fragmentTransaction.replace(targetResourceId, FilterMoreFragment.newInstance(this))
                if (!isLandscape) {
                    fragmentTransaction.addToBackStack(screenToNavigateTag)
                }
            }
            "FilterTeacherFragment" -> {
                fragmentTransaction = fragmentTransaction.replace(targetResourceId, FilterTeacherFragment.newInstance(this))
                if (!isLandscape) {
                    fragmentTransaction.addToBackStack(screenToNavigateTag)
                }
            }
            "FilterOptionsFragment" -> {
                // TABLET -> LANDSCAPE - LEFT COLUMN | PORTRAIT -> MAIN CONTAINER
                if ((isTablet && isLandscape && targetResourceId == R.id.fl_filter_options_landscape) ||
                    (targetResourceId != R.id.fl_filter_options_landscape && !isLandscape)) {
                    mToolBarBottomCoverShadow?.visibility = View.VISIBLE
                    val existingFragment = childFragmentManager.findFragmentById(R.id.filter_screen_container)
                    // An options page still in the main container is removed on tablet landscape,
                    // so the list is not shown in both columns.
                    if (existingFragment != null && isTablet && (targetResourceId == R.id.fl_filter_options_landscape) && existingFragment is FilterOptionsFragment) {
                        childFragmentManager.beginTransaction().remove(existingFragment).commitAllowingStateLoss()
                    }
                    // A new transaction drops the animations set above, so the options page
                    // appears with no custom animation and no back-stack entry.
                    fragmentTransaction = childFragmentManager.beginTransaction()
                    val filterFragment = FilterOptionsFragment.newInstance(this)
                    // The options page gets the shadow cover view so it can control the cover
                    // itself.
                    filterFragment.toolbarBottomShadowViewCover = mToolBarBottomCoverShadow
                    fragmentTransaction = fragmentTransaction.replace(targetResourceId, filterFragment)
                }
            }
            "FilterLevelFragment" -> {
                fragmentTransaction = fragmentTransaction
                    .replace(targetResourceId, FilterLevelFragment.newInstance(this))
                if (!isLandscape) {
                    fragmentTransaction.addToBackStack(screenToNavigateTag)
                }
            }
            "FilterEffortsFragment" -> {
                fragmentTransaction = fragmentTransaction
                    .replace(targetResourceId, FilterEffortsFragment.newInstance(this))
                if (!isLandscape) {
                    fragmentTransaction.addToBackStack(screenToNavigateTag)
                }
            }
            "FilterVideoDurationFragment" -> {
                fragmentTransaction = fragmentTransaction
                    .replace(targetResourceId, FilterVideoDurationFragment.newInstance(this))
                if (!isLandscape) {
                    fragmentTransaction.addToBackStack(screenToNavigateTag)
                }
            }
        }

        // Allows committing after the state is saved; a transaction lost that way is rebuilt from
        // the saved currentScreen when the screen is recreated.
        fragmentTransaction.commitAllowingStateLoss()

        // Update current screen status
        if (targetResourceId != R.id.fl_filter_options_landscape) {
            currentScreen = screenToNavigateTag
        }

        // Header content is set at once with the app bar expanded, not keeping its position as on
        // resume.
        refreshRelatedViews(screenToNavigateTag, initializeMode = true, isFragmentResumeMode = false)
    }

    /**
     * Updates the header, reset button, menu icon, submit button and landscape layout for a page.
     * initializeMode false, used after filter events, updates only the reset button and submit
     * button; isFragmentResumeMode true keeps the app bar where the user left it. Returns early
     * without a view or attached activity.
     */
    private fun refreshRelatedViews(
        newScreenTag: String,
        initializeMode: Boolean,
        isFragmentResumeMode: Boolean
    ) {
        if (view == null || activity?.isFinishing != false || !isAdded) {
            return
        }
        val mAppBar: AppBarLayout = requireView().findViewById(R.id.app_bar)
        val mFilterChildLayout: ConstraintLayout = requireView().findViewById(R.id.l_filter_header_section)
        val mFilterChildTitle: TextView = requireView().findViewById(R.id.tv_group_child_1_title)
        val mToolbarTitle: TextView = requireView().findViewById(R.id.tv_toolbar_title)
        val mResetAllButton: TextView = requireView().findViewById(R.id.tv_reset_global)
        val mMenuMaterialButton: MaterialMenuView = requireView().findViewById(R.id.material_menu_button)
        val mSubmitButton: Button = requireView().findViewById(R.id.buttonSubmit)

        // The third argument sets the submit button shadow: level and efforts pages have none, the
        // other child pages have one.
        when (newScreenTag) {
            "FilterStyleFragment" -> {
                updateChildrenViews(
                    isFragmentResumeMode,
                    initializeMode,
                    true,
                    true,
                    titleStringRes = R.string.text_filter_style_title,
                    descriptionStringRes = R.string.text_filter_style_description,
                    logoDrawableRes = R.drawable.ic_filter_style_logo,
                    resetButtonVisibility = if (filterAndSearchViewModel.isFilterStylesApplied()) View.VISIBLE else View.GONE
                )
            }
            "FilterMoreFragment" -> {
                updateChildrenViews(
                    isFragmentResumeMode,
                    initializeMode,
                    true,
                    true,
                    titleStringRes = R.string.text_filter_more_title,
                    descriptionStringRes = R.string.text_filter_more_description,
                    logoDrawableRes = R.drawable.ic_filter_focus_logo,
                    resetButtonVisibility = if (filterAndSearchViewModel.isFilterMoreOptionsApplied()) View.VISIBLE else View.GONE
                )
            }
            "FilterTeacherFragment" -> {
                updateChildrenViews(
                    isFragmentResumeMode,
                    initializeMode,
                    true,
                    true,
                    titleStringRes = R.string.text_filter_teacher_title,
                    descriptionStringRes = R.string.text_filter_teacher_description,
                    logoDrawableRes = R.drawable.ic_filter_teachers_logo,
                    resetButtonVisibility = if (filterAndSearchViewModel.isFilterTeachersApplied()) View.VISIBLE else View.GONE
                )
            }
            "FilterOptionsFragment" -> {
                // On the options page reset clears all filters, so it shows only when some filter
                // is applied and is labelled as a reset-all.
                mResetAllButton.visibility = if (filterAndSearchViewModel.isThereAppliedFilters()) View.VISIBLE else View.GONE
                mResetAllButton.text = mResetAllButton.context?.getText(R.string.text_filter_reset_all)
                // Outside tablet landscape the options page has no header: the app bar is
                // collapsed with scrolling blocked and the header is hidden. The cast expects the
                // layout to give the app bar a BlockableAppBarLayoutBehavior.
                if (!(isTablet && isLandscape)) {
                    mAppBar?.run {
                        backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.transparent))
                        (layoutParams as CoordinatorLayout.LayoutParams).run {
                            (behavior as BlockableAppBarLayoutBehavior).setShouldScroll(false)
                        }
                        setExpanded(false)
                    }
                    mFilterChildLayout.visibility = View.INVISIBLE
                    mToolbarTitle.visibility = View.INVISIBLE
                    mFilterChildTitle.visibility = View.INVISIBLE
                    setButtonShadowVisibility(mSubmitButton, true)
                }
            }
            "FilterLevelFragment" -> {
                updateChildrenViews(
                    isFragmentResumeMode,
                    initializeMode,
                    false,
                    true,
                    titleStringRes = R.string.text_filter_level_title,
                    descriptionStringRes = R.string.text_filter_level_description,
                    logoDrawableRes = R.drawable.ic_filter_level_logo,
                    resetButtonVisibility = if (filterAndSearchViewModel.isFilterLevelsApplied()) View.VISIBLE else View.GONE
                )
            }
            "FilterEffortsFragment" -> {
                updateChildrenViews(
                    isFragmentResumeMode,
                    initializeMode,
                    false,
                    true,
                    titleStringRes = R.string.text_filter_efforts_title,
                    descriptionStringRes = R.string.text_filter_efforts_description,
                    logoDrawableRes = R.drawable.ic_filter_efforts_logo,
                    resetButtonVisibility = if (filterAndSearchViewModel.isFilterEffortsApplied()) View.VISIBLE else View.GONE
                )
            }
            "FilterVideoDurationFragment" -> {
                updateChildrenViews(
                    isFragmentResumeMode,
                    initializeMode,
                    true,
                    true,
                    titleStringRes = R.string.text_filter_video_length_title,
                    descriptionStringRes = R.string.text_filter_video_length_description,
                    logoDrawableRes = R.drawable.ic_filter_video_length_logo,
                    resetButtonVisibility = if (filterAndSearchViewModel.isFilterVideoDurationApplied()) View.VISIBLE else View.GONE
                )
            }
        }

        // An X closes the screen from the options page; an arrow goes back from a child page.
        mMenuMaterialButton.animateIconState(intToState(if (newScreenTag == "FilterOptionsFragment") 2 else 1))
        // Runs for each refresh, so the count and enabled state follow every filter change.
        handleButtonEnableState(mSubmitButton)
        refreshLandscapeRelatedViews()
    }

    /**
     * Sets the header and reset button for a child page. The reset button's visibility and label
     * are always updated; the logo, titles, description, app bar state and submit shadow only when
     * initializeMode is true.
     */
    private fun updateChildrenViews(
        isFragmentResumeMode: Boolean,
        initializeMode: Boolean,
        isShadowRequired: Boolean,
        isAppBarScrollable: Boolean,
        @StringRes titleStringRes: Int,
        @StringRes descriptionStringRes: Int,
        @DrawableRes logoDrawableRes: Int,
        resetButtonVisibility: Int
    ) {
        val mAppBar: AppBarLayout? = view?.findViewById(R.id.app_bar)
        val mFilterChildLayout: ConstraintLayout = requireView().findViewById(R.id.l_filter_header_section)
        val mFilterChildTitle: TextView = requireView().findViewById(R.id.tv_group_child_1_title)
        val mToolbarTitle: TextView = requireView().findViewById(R.id.tv_toolbar_title)
        val mResetAllButton: TextView = requireView().findViewById(R.id.tv_reset_global)
        val mFilterLogo: ImageView = requireView().findViewById(R.id.iv_filter_icon)
        val mFilterChildDescription: TextView = requireView().findViewById(R.id.tv_description)
        val mSubmitButton: Button = requireView().findViewById(R.id.buttonSubmit)

        // Set outside the initializeMode branch so filter events can show or hide the reset button
        // without rebuilding the header.
        mResetAllButton.visibility = resetButtonVisibility
        mResetAllButton.text = mResetAllButton.context?.getText(R.string.text_filter_reset)

        // SHOW LOGO, DESCRIPTION
        if (initializeMode) {
            mFilterLogo.setImageResource(logoDrawableRes)
            mToolbarTitle.text = mToolbarTitle.context?.getString(titleStringRes)
            mToolbarTitle.visibility = View.VISIBLE
            mFilterChildTitle.text = mFilterChildTitle.context?.getString(titleStringRes)
            mFilterChildTitle.visibility = View.VISIBLE
            mFilterChildDescription.text = context?.getString(descriptionStringRes)
            mFilterChildLayout.visibility = View.VISIBLE
            mAppBar?.run {
                // On resume the app bar keeps its position; a fresh page expands it.
                if (!isFragmentResumeMode) {
                    setExpanded(true)
                }
                // The cast expects the layout to give the app bar a BlockableAppBarLayoutBehavior.
                backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorBackground))
                (layoutParams as CoordinatorLayout.LayoutParams).run {
                    (behavior as BlockableAppBarLayoutBehavior).setShouldScroll(isAppBarScrollable)
                }
            }
            mSubmitButton?.run {
                setButtonShadowVisibility(this, isShadowRequired)
            }
        }
    }

    /**
     * Applies only on a tablet in landscape: it syncs the left column's selection, shows either
     * the right column or the wave placeholder, moves the submit button and sets the status bar.
     */
    private fun refreshLandscapeRelatedViews() {
        val mLandscapeRightSection: CoordinatorLayout? = requireView().findViewById(R.id.filter_content_container)
        val mLandscapeWavePlaceholder: ImageView? = requireView().findViewById(R.id.view_wave)
        val mSubmitButton: Button = requireView().findViewById(R.id.buttonSubmit)

        if (isTablet && this.isLandscape) {
            val selectedScreenFragment = childFragmentManager.findFragmentById(R.id.fl_filter_options_landscape)
            // True for every tag but the options page, so the TAG case below also passes true.
            val isSelectedScreenVisible = isTablet && this.isLandscape && currentScreen != "FilterOptionsFragment"
            when {
                // No child page: the left list loses its selection, the right column is hidden and
                // the submit button is centred with a bias of 0.5.
                currentScreen == "FilterOptionsFragment" || currentScreen == FilterMainFragment.TAG -> {
                    (selectedScreenFragment as? FilterOptionsFragment)?.run {
                        resetOptionSelection()
                        updateScreenStatus(true)
                    }

                    mLandscapeRightSection?.visibility = View.GONE
                    mLandscapeWavePlaceholder?.visibility = View.VISIBLE

                    // CHANGE BUTTON POSITION
                    ConstraintSet().also { constraintSet ->
                        val constraintWrapper = mSubmitButton.parent.parent as ConstraintLayout
                        constraintSet.apply {
                            clone(constraintWrapper)
                            setHorizontalBias(R.id.btn_submit_container, 0.5f)
                            applyTo(constraintWrapper)
                        }
                    }.also {
                        // The toolbar stays hidden and the status bar is not made transparent.
                        updateGlobalViews(activity as? MainActivity?, isSelectedScreenVisible, false, false)
                    }

                    // ADD SHADOW TO THE BUTTON
                    mSubmitButton?.post {
                        if (isAdded) {
                            setButtonShadowVisibility(mSubmitButton, true)
                        }
                    }
                }
                else -> {
                    (selectedScreenFragment as? FilterOptionsFragment)?.run {
                        selectOption(currentScreen)
                        updateScreenStatus(false)
                    }
                    mLandscapeRightSection?.visibility = View.VISIBLE
                    mLandscapeWavePlaceholder?.visibility = View.GONE

                    // CHANGE BUTTON POSITION
                    ConstraintSet().also { constraintSet ->
                        val constraintWrapper = mSubmitButton.parent.parent as ConstraintLayout
                        constraintSet.apply {
                            clone(constraintWrapper)
                            // A bias of 0.75 moves the submit button right of centre while the
                            // right column is shown.
                            setHorizontalBias(R.id.btn_submit_container, 0.75f)
                            applyTo(constraintWrapper)
                        }
                    }.also {
                        // With a child page shown on the right the status bar becomes transparent.
                        updateGlobalViews(activity as? MainActivity?, isSelectedScreenVisible, false, true)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Switches the activity to filter-screen chrome; onStop reverses it.
        updateGlobalViews((requireActivity() as MainActivity), false, false, false)
    }

    override fun onResume() {
        super.onResume()
        // Offline, the method returns before registering on EventBus, so no filter, submit or
        // connectivity events reach this fragment until a later resume finds a connection.
        if (!mConnectivityModel.isConnected()) {
            EventBus.getDefault().post(NoInternetEvent())
            return
        }
        (activity as MainActivity).setFabVisibility(View.GONE)
        if (currentScreen != FilterMainFragment.TAG) {
            // Restores the current page's header without changing the app bar's expansion.
            refreshRelatedViews(currentScreen, initializeMode = true, isFragmentResumeMode = true)
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so events reach this fragment only between
        // resume and pause.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so the current page and mode are part of the saved state.
        outState.putString(CURRENT_SCREEN_KEY, currentScreen)
        outState.putBoolean(IS_SEARCH_MODE_KEY, isSearchMode)
        super.onSaveInstanceState(outState)
    }

    /**
     * Callback function which handles the Update event on the video
     * list.
     *
     * @param onFilterOrSearchUpdatedEvent is a {@link OnFilterOrSearchUpdatedEvent}
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFilterVideosModelEvent(onFilterOrSearchUpdatedEvent: OnFilterOrSearchUpdatedEvent) {
        // Updates the floating filter button's count, then the current page's reset and submit
        // buttons only; the loading indicator is hidden after a post, if the fragment is still
        // attached.
        refreshFilterFabContent()
        refreshRelatedViews(currentScreen, false, false)
        view?.post {
            if (!(activity?.isFinishing == true || !isAdded)) {
                showIsLoading(false)
            }
        }
    }

    /**
     * Callback function which handles the Update event on the video
     * list.
     *
     * @param onFilterUpdateSubmittedEvent is a {@link OnFilterUpdateSubmittedEvent}
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFilterVideosModelEvent(onFilterUpdateSubmittedEvent: OnFilterUpdateSubmittedEvent) {
        // Closes the child page at once, then this screen in the activity; a RuntimeException,
        // such as popping after state is saved, is ignored so the navigation below still runs.
        try {
            childFragmentManager.popBackStackImmediate()
            activity?.supportFragmentManager?.popBackStack()
        } catch (e: RuntimeException) {
            // do nothing
        }
        // In filter mode a submit opens the result screen for the Search category; in search mode
        // no navigation happens here.
        if (!isSearchMode) {
            ResultFragment.navToThis(false, true, mCategoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.Search), false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConnectivityChanged(state: ConnectivityChangedEvent) {
        // On losing connection a child page in the main container is left through back; the
        // options list and an empty container stay.
        if (state.connectivityState == ConnectivityModel.ConnectivityState.NotConnected) {
            val screenFragment = childFragmentManager.findFragmentById(R.id.filter_screen_container)
            // A null fragment counts as FilterOptionsFragment? here, so this passes only for a
            // child page; the next line checks null as well.
            if (screenFragment !is FilterOptionsFragment?) {
                if (screenFragment != null && screenFragment.isAdded) {
                    (requireActivity() as MainActivity).onBackPressed()
                }
            }
        }
    }

    override fun getNavigationBarTitle(context: Context): String {
        return ""
    }

    override fun onStop() {
        // Restores the activity's saved toolbar and status bar before the fragment stops.
        updateGlobalViews(activity as? MainActivity?, true, true, false)
        super.onStop()
    }

    override fun onDetach() {
        // When leaving while the activity keeps running, phones drop filters that were applied but
        // not submitted; tablets keep them. The floating button then shows the submitted count.
        if (activity?.isFinishing == false) {
            if (!isTablet) {
                filterAndSearchViewModel.resetNotSubmittedButAppliedFiltersLocally()
            }
            refreshFilterFabContent()
        }
        super.onDetach()
    }

    /**
     * Updates the applied-id list for the page named by fragmentTag. A normal change adds or
     * removes the option's id and calls applyFilters, whose event refreshes the views; a reset
     * clears that page's values and refreshes the page at once. Loading is shown before either
     * path.
     */
    override fun onFilterValueChanged(fragmentTag: String, filterOption: BaseFilterOptionResponse?, deselect: Boolean, videoLength: Int?, resetFilterValue: Boolean) {
        if (view == null || activity?.isFinishing != false || !isAdded) {
            return
        }
        showIsLoading(true)
        when (fragmentTag) {
            "FilterStyleFragment" -> {
                if (!resetFilterValue) {
                    filterOption?.let {
                        val filterStyles = filterAndSearchViewModel.appliedFilterStyles
                        when (deselect) {
                            // An id is added once, though a style's Popular and ordinary chips
                            // both report it.
                            true -> filterStyles.removeAll { styleId -> styleId == filterOption.id }
                            else -> if (filterOption.id !in filterStyles) filterStyles.add(filterOption.id)
                        }
                    }
                } else {
                    filterAndSearchViewModel.resetFilterStyles()
                }
            }
            "FilterMoreFragment" -> {
                if (!resetFilterValue) {
                    filterOption?.let {
                        val filterMoreOptions = filterAndSearchViewModel.appliedFilterMoreOptions
                        when (deselect) {
                            // removeAll drops every copy of the id, so one deselect clears it even
                            // if it was added more than once.
                            true -> filterMoreOptions.removeAll { optionId -> optionId == filterOption.id }
                            else -> filterMoreOptions.add(filterOption.id)
                        }
                    }
                } else {
                    filterAndSearchViewModel.resetFilterMoreOptions()
                }
            }
            "FilterTeacherFragment" -> {
                if (!resetFilterValue) {
                    (filterOption as? FilterCategoryTeacher?)?.let {
                        val filterTeachers = filterAndSearchViewModel.appliedFilterTeachers
                        when (deselect) {
                            true -> filterTeachers.removeAll { teacherId -> teacherId == it.id }
                            else -> filterTeachers.add(it.id)
                        }
                    }
                } else {
                    filterAndSearchViewModel.resetFilterTeachers()
                }
            }
            "FilterLevelFragment" -> {
                if (!resetFilterValue) {
                    filterOption?.let {
                        val filterLevels = filterAndSearchViewModel.appliedFilterLevels
                        when (deselect) {
                            true -> filterLevels.removeAll { levelId -> levelId == filterOption.id }
                            else -> filterLevels.add(filterOption.id)
                        }
                    }
                } else {
                    filterAndSearchViewModel.resetFilterLevels()
                }
            }
            "FilterEffortsFragment" -> {
                if (!resetFilterValue) {
                    filterOption?.let {
                        val filterEfforts = filterAndSearchViewModel.appliedFilterEfforts
                        when (deselect) {
                            true -> filterEfforts.removeAll { effortId -> effortId == filterOption.id }
                            else -> filterEfforts.add(filterOption.id)
                        }
                    }
                } else {
                    filterAndSearchViewModel.resetFilterEfforts()
                }
            }
            "FilterVideoDurationFragment" -> {
                if (!resetFilterValue) {
                    filterOption?.let {
                        val filterDuration = filterAndSearchViewModel.appliedFilterDuration
                        when (deselect) {
                            true -> filterDuration.removeAll { durationId -> durationId == filterOption.id }
                            else -> filterDuration.add(filterOption.id)
                        }
                    }
                } else {
                    filterAndSearchViewModel.resetVideoLength()
                }
            }
        }
        // Only a normal change applies the filters here; the reset path refreshes the page
        // directly.
        if (!resetFilterValue) {
            filterAndSearchViewModel.applyFilters()
        } else {
            refreshRelatedViews(fragmentTag, true, false)
        }
    }

    override fun onAppBarExpansionRequested(collapse: Boolean) {
        if (isAdded) {
            val mAppBar: AppBarLayout? = view?.findViewById(R.id.app_bar)
            // collapse true means setExpanded(false).
            mAppBar?.setExpanded(!collapse)
        }
    }

    override fun onResetAllRequested() {
        // Posted, then dropped if the fragment has been detached by then.
        view?.post {
            if (activity?.isFinishing == true || !isAdded) {
                return@post
            }
            showIsLoading(true)
            // Reset of every filter; onFilterValueChanged uses it for the options page's reset.
            filterAndSearchViewModel.resetAllFilters()
        }
    }

    /**
     * Shows a requested page. A forward request for a different page shows it; on tablet landscape
     * any different page is shown, except the options page, which already sits in the left column.
     * A back request in other layouts pops the stack and shows options, showing the target if that
     * throws. Example: portrait on the level page with a back request for options pops and reshows
     * options.
     */
    override fun onReplaceFilterScreenRequested(targetFragmentTag: String, isBackEvent: Boolean) {
        view?.post {
            // && binds tighter than ||: returns when finishing, when detached, or when content is
            // unavailable and the target is not the options page, so options can always be
            // reached.
            if (activity?.isFinishing == true || !isAdded || !filterAndSearchViewModel.isContentAvailable(requireContext(), pageProperties?.breadcrumb) && targetFragmentTag != "FilterOptionsFragment") {
                return@post
            }
            if (isAdded) {
                if ((currentScreen != targetFragmentTag && !isBackEvent) || currentScreen != targetFragmentTag && isTablet && isLandscape) {
                    if (!isTablet || !isLandscape || targetFragmentTag != "FilterOptionsFragment") {
                        showFilterScreen(targetFragmentTag)
                    }
                } else if (currentScreen != targetFragmentTag) {
                    try {
                        childFragmentManager.popBackStack()
                        showFilterScreen("FilterOptionsFragment")
                    } catch (e: RuntimeException) {
                        showFilterScreen(targetFragmentTag)
                    }
                }
            }
        }
    }

    override fun onSubmitFilterRequested() {
        // Loading is shown at once; the count or submit event later hides it or leaves the screen.
        showIsLoading(true)
        context?.let {
            filterAndSearchViewModel.submitFilters(it, false)
        }
    }

    override fun onFilterScreenStop(tag: String) {
        // In portrait, when a child page stops, the header and toolbar title are hidden until the
        // next page fills them.
        if (isAdded && !isLandscape) {
            val mFilterHeaderLayout: ConstraintLayout? = view?.findViewById(R.id.l_filter_header_section)
            val mToolbarTitle: TextView? = view?.findViewById(R.id.tv_toolbar_title)
            mToolbarTitle?.visibility = View.INVISIBLE
            mFilterHeaderLayout?.visibility = View.INVISIBLE
        }
    }

    /**
     * Show starts a delayed job on the main thread that, after LOADING_ON_BUTTON_DELAY_IN_MS,
     * hides the button label via textScaleX, blocks clicks and shows the spinner. Example: a
     * result at 300 ms cancels the job, so the button never changes. Hide restores the button and
     * recomputes its enabled state.
     */
    private fun showIsLoading(show: Boolean) {
        val mSubmitButton: Button = requireView().findViewById(R.id.buttonSubmit)
        val mLoadingDisplayView: LoadingDisplayView = requireView().findViewById(R.id.loading_display_view)
        loadingJob?.cancel()
        loadingJob = null
        if (show) {
            // show the loading indicator on the button only if loading takes a while
            loadingJob = CoroutineScope(Dispatchers.Main).launch {
                delay(LOADING_ON_BUTTON_DELAY_IN_MS)
                mSubmitButton.textScaleX = 0f
                mSubmitButton.isClickable = false
                mSubmitButton.isFocusable = false
                mLoadingDisplayView.visibility = View.VISIBLE
                mLoadingDisplayView.setLoading(true)
            }
        } else {
            mSubmitButton.textScaleX = 1f
            mSubmitButton.isClickable = true
            mSubmitButton.isFocusable = true
            mLoadingDisplayView.setLoading(false)
            mLoadingDisplayView.visibility = View.GONE
            if (isAdded) {
                handleButtonEnableState(mSubmitButton)
            }
        }
    }

    /**
     * After back pressed is fired, this function will return true if we are on
     * the main filter screen or the filter options screen, else false
     *
     * @return
     */
    fun onBackPressed(): Boolean {
        val mLandscapeRightSection: CoordinatorLayout? = view?.findViewById(R.id.filter_content_container)
        return when {
            // With a page shown on the right in landscape, it is closed and the options list
            // placed again.
            isLandscape && mLandscapeRightSection?.visibility == View.VISIBLE -> {
                childFragmentManager.popBackStackImmediate()
                showFilterScreen("FilterOptionsFragment")
                false
            }
            isLandscape -> {
                true
            }
            currentScreen == FilterMainFragment.TAG -> {
                true
            }
            currentScreen == "FilterOptionsFragment" -> {
                true
            }
            else -> {
                // A portrait child page is popped from the child back stack; the options page
                // under it returns.
                childFragmentManager.popBackStack()
                false
            }
        }
    }

    /**
     * Counts the button label from oldNumber to newNumber using the format string. If the target
     * is zero or the button is disabled, each frame replaces the label with a zero-results text
     * when filters are applied, or the apply text without a count. Start is deferred two posts,
     * then skipped if detached.
     */
    private fun animateNumberChange(button: Button, oldNumber: Int, newNumber: Int, @StringRes format: Int) {
        ValueAnimator.ofInt(oldNumber, newNumber).apply {
            // Duration zero when the target is zero, so the label changes at once.
            duration = if (newNumber > 0) ON_BUTTON_NUMBER_ANIMATION_DURATION_IN_MS else 0
            interpolator = DecelerateInterpolator()
            addUpdateListener { animation ->
                if (activity?.isFinishing == true || !isAdded) {
                    return@addUpdateListener
                }
                val animatedValue = animation.animatedValue as Int
                button.text = context?.getString(format)?.format(animatedValue)
                if (newNumber == 0 || !button.isEnabled) {
                    button.animation?.cancel()
                    button.post {
                        if (activity?.isFinishing == true || !isAdded) {
                            return@post
                        }
                        val applyResultsString = if (filterAndSearchViewModel.isThereAppliedFilters()) {
                            context?.getString(R.string.text_zero_results)
                        } else {
                            // Removes the literal " (%d)" placeholder so the label shows without a
                            // count.
                            context?.getString(R.string.text_button_apply_results)?.replace(" (%d)", "")
                        }
                        button.text = applyResultsString
                    }
                }
            }
            (button.parent as View).post {
                view?.post {
                    if (activity?.isFinishing != true && isAdded) {
                        start()
                    }
                }
            }
        }
    }

    /**
     * Sets the submit button label and enabled state from the view model's match count. The
     * options page uses the show-results text and child pages the apply text. Example: last shown
     * 12, now 5 animates 12 to 5 over 220 ms; now 0 jumps to the zero-results text if filters are
     * applied.
     */
    private fun handleButtonEnableState(button: Button) {
        val applyResultsString = if (currentScreen == "FilterOptionsFragment") {
            R.string.text_button_show_results
        } else {
            R.string.text_button_apply_results
        }
        // An unchanged count is written straight into the label; a zero count disables the button.
        if (lastVideoMatchCount != filterAndSearchViewModel.videoMatchesCount) {
            animateNumberChange(button, lastVideoMatchCount, filterAndSearchViewModel.videoMatchesCount, applyResultsString)
        } else {
            if (filterAndSearchViewModel.videoMatchesCount > 0) {
                button.text = getString(applyResultsString).format(filterAndSearchViewModel.videoMatchesCount)
            } else {
                button.isEnabled = false
            }
        }

        // Stored before enabling so the next call animates from this value.
        lastVideoMatchCount = filterAndSearchViewModel.videoMatchesCount

        // Enabled only with at least one match and at least one applied filter; clickability and
        // focus follow.
        button.isEnabled = lastVideoMatchCount > 0 && filterAndSearchViewModel.isThereAppliedFilters()
        button.isClickable = button.isEnabled
        button.isFocusable = button.isEnabled

        // A disabled button has its animation cancelled and gets a label without a count.
        if (!button.isEnabled) {
            button.animation?.cancel()
            if (activity?.isFinishing != true && isAdded) {
                val applyResultsString2 = if (filterAndSearchViewModel.isThereAppliedFilters()) {
                    button.context?.getString(R.string.text_zero_results)
                } else {
                    button.context?.getString(R.string.text_button_apply_results)?.replace(" (%d)", "")
                }
                button.text = applyResultsString2
            }
        }
    }

    private fun refreshFilterFabContent() {
        // Shows the submitted filter count on the activity's filter button, or zero when nothing
        // is submitted.
        val notificationFab: NotificationFab? = (activity as? MainActivity?)?.mFilterBtn
        notificationFab?.setCount(if (filterAndSearchViewModel.isThereSubmittedFilters()) filterAndSearchViewModel.getSubmittedFiltersCount() else 0)
    }
}
