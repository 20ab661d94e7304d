/*
 * Renders the detail screen for one program: a header, a teaser description that can be expanded,
 * horizontal lists of videos, teachers, articles and recipes, and a join/start button. The
 * ProgramVO is read from the fragment arguments; onViewCreated looks up the user's running copy of
 * it, sets up the four lists, fills the argument-backed sections at once and loads videos through
 * the view model, from which the teacher list is then built. Assigning currentUserProgramVO
 * relabels and re-tints the join button through its setter, so it must only be assigned once the
 * view exists. Between onResume and onPause the fragment is on the EventBus, where video-data and
 * download events refresh the videos adapter.
 */
package de.alvenor.videoapp.programs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.telbenor.models.IConnectivityModel
import de.telbenor.widget.StartSnapHelper
import de.alvenor.videoapp.R
import de.alvenor.videoapp.databinding.FragmentProgramDetailBinding
import de.alvenor.videoapp.downloads.models.DownloadsModel
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.command.video.ShowPaywallCommand
import de.alvenor.videoapp.global.decorations.HorizontalListDecoration
import de.alvenor.videoapp.global.events.NoInternetEvent
import de.alvenor.videoapp.global.events.VideoDataChangedEvent
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.extensions.hideLoader
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.extensions.showLoader
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.MessageBannerHelper
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.vo.TeacherVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.views.buttons.DrawableRightWithTextButton
import de.alvenor.videoapp.global.widget.EmptyRecyclerView
import de.alvenor.videoapp.programs.adapters.detail.ProgramDetailArticlesAdapter
import de.alvenor.videoapp.programs.adapters.detail.ProgramDetailTeachersAdapter
import de.alvenor.videoapp.programs.adapters.detail.ProgramDetailVideosAdapter
import de.alvenor.videoapp.programs.dialogs.ProgramDetailArticleViewBottomSheet
import de.alvenor.videoapp.programs.models.IUserProgramsModel
import de.alvenor.videoapp.programs.viewModel.ProgramViewModel
import de.alvenor.videoapp.programs.views.detail.ProgramDetailHeaderView
import de.alvenor.videoapp.programs.vos.ArticleVO
import de.alvenor.videoapp.programs.vos.ProgramVO
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.userLists.views.adapter.UserListDetailsAdapter
import de.alvenor.videoapp.video.bottomsheets.VideoInfoWithImageBottomSheet
import de.alvenor.videoapp.videoList.adapters.BaseVideoListAdapter
import de.alvenor.videoapp.videoList.interactions.videos.AVideoItemInteractionObserver
import de.alvenor.videoapp.videoList.interactions.videos.VideoItemInteractionHandler
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Acts as the click listener for all three detail adapters; teacher clicks are deliberately left
 * without effect.
 */
class ProgramDetailFragment : ABaseFragment(),
    ProgramDetailVideosAdapter.OnClickListener,
    ProgramDetailTeachersAdapter.OnClickListener,
    ProgramDetailArticlesAdapter.OnClickListener {


    /**
     * Resolved lazily through Koin on first access, like viewModel and mConnectivityModel.
     */
    private val userProgramsModel: IUserProgramsModel by KoinJavaComponent.inject(IUserProgramsModel::class.java)
    /**
     * Resolved eagerly with get when the fragment object is constructed, not on first use like the
     * injected members.
     */
    private val categoriesModel: ICategoriesModel = KoinJavaComponent.get(ICategoriesModel::class.java)
    private val viewModel: ProgramViewModel by viewModel()
    private val mConnectivityModel: IConnectivityModel by KoinJavaComponent.inject(IConnectivityModel::class.java)

    /**
     * The setter calls updateJoinButton, which calls requireView, so assigning this before
     * onCreateView or after the view is destroyed throws IllegalStateException. It is assigned in
     * onViewCreated and in the join callback.
     */
    private var currentUserProgramVO: UserProgramVO? = null
        set(value) {
            field = value
            updateJoinButton()
        }

    /**
     * Re-read from the arguments bundle on every access; it is null when the fragment was created
     * without ARG_PROGRAM_VO.
     */
    private val programVO: ProgramVO?
        get() = arguments?.getParcelable(ARG_PROGRAM_VO)

    private lateinit var horizontalListDecoration: HorizontalListDecoration

    private lateinit var dataBinding: FragmentProgramDetailBinding
    /**
     * False means only the teaser is shown; flipped by the description toggle button after each
     * click.
     */
    private var isDescriptionExpanded: Boolean = false

    /**
     * Created in updateVideos for the current videos adapter and unregistered again in onStop.
     */
    private var mVideoInteractionHandler: VideoItemInteractionHandler? = null

    /**
     * Both lists are (re)created in loadVideoDetails before the async load starts, so updateVideos
     * and updateTeachers, which run only from that load's callback, always see them initialised.
     */
    private lateinit var videosList: ArrayList<FirestoreVideoVO>
    private lateinit var teachersList: ArrayList<TeacherVO>

    /******************************************************************************
     * Overridden
     */

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        dataBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_program_detail,
            container,
            false
        )

        return dataBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // One decoration instance is shared by all four horizontal lists.
        horizontalListDecoration = HorizontalListDecoration(view.context)

        val mProgramVO = programVO
        if (mProgramVO != null) {
            // When the argument is missing, this block is skipped, so neither the join button
            // styling nor the future-program flags are set here.
            currentUserProgramVO = userProgramsModel.getRunningUserProgramVO(mProgramVO)
            handleFutureProgram()
        }

        /*
         * Setup videos RV
         */
        val videosRecyclerView = view.findViewById<EmptyRecyclerView>(R.id.videosRecyclerView)
        videosRecyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // Removing before adding keeps the shared decoration from being added twice to the same
        // list; removing one that is not attached has no effect.
        videosRecyclerView.removeItemDecoration(horizontalListDecoration)
        videosRecyclerView.addItemDecoration(horizontalListDecoration)

        val videoSnapHelper = StartSnapHelper()
        videoSnapHelper.attachToRecyclerView(videosRecyclerView)

        videosRecyclerView.showProgressBar()

        /*
         * Setup teachers RV
         */
        val teachersRecyclerView = view.findViewById<RecyclerView>(R.id.teachersRecyclerView)
        teachersRecyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        val teacherSnapHelper = StartSnapHelper()
        teacherSnapHelper.attachToRecyclerView(teachersRecyclerView)

        teachersRecyclerView.removeItemDecoration(horizontalListDecoration)
        teachersRecyclerView.addItemDecoration(horizontalListDecoration)

        /*
         * Setup articles RV
         */
        val articlesRecyclerView = view.findViewById<EmptyRecyclerView>(R.id.articlesRecyclerView)
        articlesRecyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        val articlesSnapHelper = StartSnapHelper()
        articlesSnapHelper.attachToRecyclerView(articlesRecyclerView)

        articlesRecyclerView.removeItemDecoration(horizontalListDecoration)
        articlesRecyclerView.addItemDecoration(horizontalListDecoration)
        articlesRecyclerView.showProgressBar()

        /*
         * Setup recipes RV
         */
        val recipesRecyclerView = requireView().findViewById<EmptyRecyclerView>(R.id.recipesRecyclerView)
        recipesRecyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        val recipeSnapHelper = StartSnapHelper()
        recipeSnapHelper.attachToRecyclerView(recipesRecyclerView)

        recipesRecyclerView.removeItemDecoration(horizontalListDecoration)
        recipesRecyclerView.addItemDecoration(horizontalListDecoration)
        recipesRecyclerView.showProgressBar()

        // Listeners are wired before content is filled. Header, description, articles and recipes
        // come straight from the argument, while loadVideoDetails completes later and also fills
        // the teachers.
        addListeners()
        updateHeader()
        updateDescription()
        updateArticles()
        updateRecipes()
        loadVideoDetails()
    }

    override fun onResume() {
        super.onResume()

        // EventBus throws if the same subscriber is registered twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        super.onPause()

        // Unregistering while paused means events posted in the background never reach this
        // screen's views.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onStop() {
        // The safe casts make this a no-op when the view is already gone or the videos list holds
        // an adapter of another type.
        val rv = (view?.findViewById(R.id.videosRecyclerView) as? EmptyRecyclerView)
        val adapter = (rv?.adapter as? UserListDetailsAdapter)

        adapter?.unregisterVideoItemInteractionObserver(mVideoInteractionHandler as AVideoItemInteractionObserver)

        super.onStop()
    }

    override fun getNavigationBarTitle(context: Context): String {
        // Falls back to an empty title when no program argument is present.
        return programVO?.title ?: ""
    }

    /**
     * Videos adapter click callback.
     */


    override fun onVideoItemClick(videoVO: FirestoreVideoVO) {
        // Stops here when the view model reports the content is not available for the current
        // breadcrumb.
        if (!viewModel.isContentAvailable(pageProperties?.breadcrumb)) return

        // Ignores the click while a fragment with this tag is already in the activity's fragment
        // manager, so repeated taps do not stack sheets.
        if (activity?.supportFragmentManager?.findFragmentByTag("VideoViewBottomSheet") != null) return
        VideoInfoWithImageBottomSheet.navToThis(
                pageProperties?.breadcrumb,
                videoVO.videoId.toString()
        )
    }

    /******************************************************************************
     * Callbacks
     */

    override fun onTeacherItemClick(teacherVO: TeacherVO) {
        // Teacher clicks are not handled on this screen
    }

    override fun onArticleItemClick(articleVO: ArticleVO) {
        // Same two guards as onVideoItemClick, keyed to the article sheet's tag; recipe items also
        // end up here because they use the same adapter.
        if (!viewModel.isContentAvailable(pageProperties?.breadcrumb)) return

        if (activity?.supportFragmentManager?.findFragmentByTag("ArticleViewBottomSheet") != null) return
        ProgramDetailArticleViewBottomSheet.navToThis(
            pageProperties?.breadcrumb,
            articleVO
        )
    }

    /********************************************************************************************
     * Event callbacks
     */

    @Subscribe
    fun onVideoDataChangedEvent(event: VideoDataChangedEvent) {
        // With the default thread mode this runs on the posting thread. notifyDataSetChanged makes
        // the list rebind every visible item.
        val videosRecyclerView = view?.findViewById<EmptyRecyclerView>(R.id.videosRecyclerView)
        videosRecyclerView?.adapter?.notifyDataSetChanged()
    }

    /******************************************************************************
     * Privates
     */

    private fun showSignoffConfirmationDialog() {
        // Nothing is shown when the fragment is no longer attached to an activity.
        activity?.let {
            val builder = AlertDialog.Builder(it, R.style.AlertDialogTheme)
            val dialogView = layoutInflater.inflate(R.layout.view_confirmation_dialog, null)

            val positiveButton = dialogView.findViewById<Button>(R.id.positiveButton)
            val negativeButton = dialogView.findViewById<Button>(R.id.negativeButton)

            builder.setView(dialogView)
            val dialog = builder.create()

            // In this dialog the positive button only dismisses; signing off is wired to the
            // negative button.
            positiveButton.setOnClickListener { dialog.dismiss() }
            negativeButton.setOnClickListener {
                dialog.dismiss()
                signOffFromFutureProgram()
            }

            dialog.show()
        }
    }

    /**
     * Checks run in order: content access, then subscription (the paywall is shown on failure),
     * then connectivity (a NoInternetEvent is posted). Only after all pass is the join request
     * sent.
     */
    private fun joinProgram() {
        if (!viewModel.isContentAvailable(pageProperties?.breadcrumb)) return

        if (!viewModel.hasValidAbo()) {
            ShowPaywallCommand(
                null,
                null,
                null,
                pageProperties?.breadcrumb
            ).execute()
            return
        }

        if (!mConnectivityModel.isConnected()) {
            EventBus.getDefault().post(NoInternetEvent())
            return
        }

        val programVO = programVO ?: return
        // The loader is shown and the button disabled so the request cannot be fired twice; both
        // are restored in the continuation.
        showLoader()
        val joinButton = requireView().findViewById<Button>(R.id.joinButton)
        joinButton.isClickable = false
        val activity = activity ?: return

        // The continuation runs on success and on failure alike; a faulted task is only logged and
        // the user's state is left unchanged.
        viewModel.joinProgram(
            activity,
            programVO
        ).continueWith { task ->
            hideLoader()

            if (task.isFaulted) {
                Log.d(TAG, "FAULT!")
            } else {
                // Assigning here runs the setter, so the button switches to its start label and
                // program tint.
                currentUserProgramVO = task.result

                val startDate = this.programVO?.startDate?.toDate()

                // The banner is shown only for programs that start in the future; with no start
                // date the elvis yields 0, so no banner appears.
                if ((startDate?.compareTo(Date()) ?: 0) > 0) {
                    MessageBannerHelper.notifySuccess(
                        this.activity as MainActivity,
                        Constants.SuccessMessageType.JoinProgram
                    )
                }
            }

            // The button is re-enabled whether the join succeeded or failed.
            joinButton.isClickable = true
        }
    }

    private fun signOffFromFutureProgram() {
        if (!viewModel.isContentAvailable(pageProperties?.breadcrumb)) return

        // Signing off needs a running user program; without one nothing happens.
        val program = currentUserProgramVO?.program ?: return
        val activity = activity ?: return

        // Only a successful leave navigates back; a failed one leaves the screen as it is.
        viewModel.leaveProgram(activity, program)
            .onSuccess {
                activity.onBackPressed()
            }
    }

    private fun handleFutureProgram() {
        // Without a start date both data-binding flags keep their previous values.
        val startDate = programVO?.startDate?.toDate() ?: return
        val isFuture = startDate.compareTo(Date()) > 0
        // isFuture compares the start date with the current time, and isFutureUserProgram is true
        // once the user has joined; the layout uses both flags.
        dataBinding.isFuture = isFuture
        dataBinding.isFutureUserProgram = currentUserProgramVO != null

        // Day, month and four-digit year separated by dots; Locale.US keeps the digits ASCII
        // whatever the device locale.
        val format = SimpleDateFormat("dd.MM.yyyy", Locale.US)
        val dateString = format.format(startDate)
        dataBinding.futureProgramDateText.text = dateString
    }

    private fun addListeners() {
        val joinButton = requireView().findViewById<Button>(R.id.joinButton)
        // The same button has two roles: with a running user program it opens the program's units,
        // otherwise it starts the join flow.
        joinButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            val currentUserProgramVO = currentUserProgramVO
            if (currentUserProgramVO != null) {
                val breadcrumb = pageProperties?.breadcrumb
                ProgramUnitsFragment.navToThis(
                    breadcrumb,
                    currentUserProgramVO,
                    categoryVO = categoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.AlveNorVideos)
                )
            } else {
                joinProgram()
            }
        }

        val joinFutureProgramButton = requireView().findViewById<Button>(R.id.joinFutureProgramButton)
        // The future-program join button always goes straight to the join flow.
        joinFutureProgramButton.setOnClickListener {
            joinProgram()
        }

        val meineProgrammeButton = requireView().findViewById<Button>(R.id.meineProgramButton)
        meineProgrammeButton.setOnClickListener {
            viewModel.showMyProgramsList(
                pageProperties?.breadcrumb,
                this
            )
        }

        val futureProgramAbmeldenButton = requireView().findViewById<Button>(R.id.futureProgramAbmeldenButton)
        // Signing off always goes through the confirmation dialog first.
        futureProgramAbmeldenButton.setOnClickListener {
            showSignoffConfirmationDialog()
        }
    }

    /**
     * Called from the currentUserProgramVO setter, so the button always reflects whether the user
     * has joined.
     */
    private fun updateJoinButton() {
        val joinButton = requireView().findViewById<Button>(R.id.joinButton)

        if (this.currentUserProgramVO != null) {
            // The tint comes from the program's backgroundColor string; Color.parseColor throws
            // IllegalArgumentException for a value it cannot parse. Without a color the current
            // tint is kept.
            this.programVO?.backgroundColor?.let {
                DrawableCompat.setTint(
                    joinButton.background,
                    Color.parseColor(it)
                )
            }

            joinButton.text = resources.getString(R.string.program_detail_start_button)
        } else {
            DrawableCompat.setTint(
                joinButton.background,
                ContextCompat.getColor(
                    joinButton.context,
                    R.color.accent
                )
            )

            joinButton.text = resources.getString(R.string.program_detail_join_button)
        }

        // Refreshes the future-program flags, which depend on currentUserProgramVO.
        handleFutureProgram()
    }

    private fun updateHeader() {
        val header =
            requireView().findViewById<ProgramDetailHeaderView>(R.id.programDetailHeader)
        // The header view receives the whole program object, null included.
        header.programVO = programVO
    }

    private fun updateDescription() {
        val descriptionTextView = requireView().findViewById<TextView>(R.id.description)

        // With an empty or missing teaser the description's parent container is hidden, but the
        // toggle below is still set up.
        if (programVO?.teaserText.isNullOrEmpty()) {
            descriptionTextView?.parent?.also {
                if (it is View) {
                    it.visibility = View.GONE
                }
            }
        }


        val descriptionToggleButton =
            requireView().findViewById<DrawableRightWithTextButton>(R.id.descriptionToggleButton)

        val scrollView = requireView().findViewById<ScrollView>(R.id.scrollView)

        // The text view starts collapsed with only the teaser, matching isDescriptionExpanded
        // being false.
        descriptionTextView.apply {
            val context = this.context
            text = programVO?.teaserText
            descriptionToggleButton.text =
                context.getString(R.string.programs_section_description_more)

            descriptionToggleButton.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                var buttonText: String
                var buttonIcon: Drawable?

                if (!isDescriptionExpanded) {
                    // Expanding appends the text-only description after a blank line.
                    text = programVO?.teaserText + "\n\n" + programVO?.textOnlyDescription
                    buttonText =
                        context.getString(R.string.programs_section_description_less)
                    buttonIcon = AppCompatResources.getDrawable(
                        context,
                        R.drawable.ic_arrow_up_dark_selector
                    )

                } else {
                    // Collapsing first scrolls to the top, so the shortened text is not left
                    // scrolled out of sight.
                    scrollView.scrollTo(0, 0)
                    text = programVO?.teaserText
                    buttonText =
                        context.getString(R.string.programs_section_description_more)
                    buttonIcon =
                        AppCompatResources.getDrawable(context, R.drawable.ic_arrow_down_selector)
                }

                descriptionToggleButton.text = buttonText
                descriptionToggleButton.icon = buttonIcon

                // The flag is flipped only after the text and button are updated, so the next
                // click takes the other branch.
                isDescriptionExpanded = !isDescriptionExpanded
            }
        }
    }

    private fun loadVideoDetails() {
        // Each section layout holds its own view with the progressBarLayout id, so the lookup is
        // scoped to the section first.
        val videosProgressBarLayout =
            view?.findViewById<View>(R.id.sectionVideos)
                ?.findViewById<View>(R.id.progressBarLayout)

        val teachersProgressBarLayout =
            view?.findViewById<View>(R.id.sectionTeachers)
                ?.findViewById<View>(R.id.progressBarLayout)

        // Prepare containers for the videos and the teachers
        videosList = arrayListOf()
        teachersList = arrayListOf()

        // Prepare a list of the video ids of all units
        val videoIds = arrayListOf<Int>()
        // Ids are gathered unit by unit in order; units without videoIds are skipped and duplicate
        // ids are kept.
        programVO?.units?.forEach {
            it.videoIds?.also { videoIds.addAll(it) }
        }

        // Tracks teacher ids already seen so each teacher appears once.
        val teacherIds = arrayListOf<Int>()

        // Add progress bar
        videosProgressBarLayout?.setVisible(true)
        teachersProgressBarLayout?.setVisible(true)

        // Load video details with ids from 'videoIds' list
        val context = requireContext()
        // Videos load asynchronously; the callback calls updateVideos and updateTeachers, which
        // use requireView, so it expects the fragment's view to still exist.
        viewModel.getVideosForIds(context, videoIds)
            .continueWith {
                // Remove progress bar
                videosProgressBarLayout?.setVisible(false)
                teachersProgressBarLayout?.setVisible(false)

                // On failure both lists stay empty and neither section is updated.
                if (it.isFaulted) {
                    return@continueWith Unit
                }

                // Add returned videos to the videos list
                videosList.addAll(it.result)

                // Extract teachers from the returned videos into separate teachers list
                videosList.forEach { vo ->
                    vo.teachers?.forEach { teacher ->
                        if (!teacherIds.contains(teacher.id)) {
                            teacherIds.add(teacher.id)
                            teachersList.add(teacher)
                        }
                    }
                }

                updateVideos()
                updateTeachers()

                return@continueWith Unit
            }
    }

    private fun updateVideos() {
        val sectionLayout = requireView().findViewById<View>(R.id.sectionVideos)
        val title = requireView().findViewById<TextView>(R.id.videosSectionTitle)
        val recyclerView = requireView().findViewById<EmptyRecyclerView>(R.id.videosRecyclerView)

        // An empty list hides the whole videos section instead of showing an empty row.
        if (this.videosList.isEmpty()) {
            sectionLayout.visibility = View.GONE
            return
        }
        val count = this.videosList.size

        // The count serves both as the plural quantity and as the format argument.
        title.text =
            resources.getQuantityString(R.plurals.programs_section_videos_title, count, count)

        val adapter = ProgramDetailVideosAdapter()
        // The adapter also receives the user's running program, null when not joined.
        adapter.setData(this.videosList, currentUserProgramVO)
        // A new handler is created for each new adapter and registered as its interaction
        // observer.
        mVideoInteractionHandler = VideoItemInteractionHandler(requireActivity(), pageProperties?.breadcrumb)
        adapter.registerVideoItemInteractionObserver(mVideoInteractionHandler as AVideoItemInteractionObserver)
        recyclerView.adapter = adapter
    }

    private fun updateTeachers() {
        val sectionLayout = requireView().findViewById<View>(R.id.sectionTeachers)
        val title = requireView().findViewById<TextView>(R.id.teachersSectionTitle)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.teachersRecyclerView)

        if (this.teachersList.isEmpty()) {
            sectionLayout.visibility = View.GONE
            return
        }

        val count = this.teachersList.size
        title.text = resources.getQuantityString(R.plurals.programs_section_teachers_title, count, count)

        // The fragment passes itself as click listener, but onTeacherItemClick does nothing.
        val adapter = ProgramDetailTeachersAdapter(recyclerView.context,this.teachersList, this)
        recyclerView.adapter = adapter

        val teacherSnapHelper = StartSnapHelper()
        // SnapHelper.attachToRecyclerView throws when another fling listener is already set;
        // onViewCreated already attached one, so this check normally skips it.
        if (recyclerView.onFlingListener == null) {
            teacherSnapHelper.attachToRecyclerView(recyclerView)
        }
    }

    private fun updateArticles() {
        val sectionLayout = requireView().findViewById<View>(R.id.sectionArticles)
        val title = requireView().findViewById<TextView>(R.id.articlesSectionTitle)
        val recyclerView = requireView().findViewById<EmptyRecyclerView>(R.id.articlesRecyclerView)
        // A null article list returns before the section is hidden or filled; only an empty list
        // hides it.
        val articles = this.programVO?.articles ?: return

        if (articles.isEmpty()) {
            sectionLayout.visibility = View.GONE
            return
        }

        val count = articles.size
        title.text =
            resources.getQuantityString(R.plurals.programs_section_articles_title, count, count)

        // Articles and recipes share this adapter, with the fragment as click listener for both.
        recyclerView.adapter = ProgramDetailArticlesAdapter(requireActivity(), articles, this)

    }

    private fun updateRecipes() {
        val sectionLayout = requireView().findViewById<View>(R.id.sectionRecipes)
        val title = requireView().findViewById<TextView>(R.id.recipesSectionTitle)
        val recyclerView = requireView().findViewById<EmptyRecyclerView>(R.id.recipesRecyclerView)
        // Recipes follow the same rules as articles: null leaves the section untouched, empty
        // hides it.
        val recipes = this.programVO?.recipes ?: return

        if (recipes.isEmpty()) {
            sectionLayout.visibility = View.GONE
            return
        }

        val count = recipes.size
        title.text =
            resources.getQuantityString(R.plurals.programs_section_recipes_title, count, count)

        recyclerView.adapter = ProgramDetailArticlesAdapter(requireActivity(), recipes, this)
    }

    /**
     * Delivered on the main thread because the handler touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadsModelEvent(event: DownloadsModel.DownloadsModelEvent) {
        // Events without a type are ignored, as are all types other than the batch-status update.
        val type = event.type ?: return

        when (type) {
            DownloadsModel.DownloadsModelEvent.Type.UPDATE_BY_DOWNLOAD_BATCH_STATUS -> {
                val v = requireView().findViewById<RecyclerView>(R.id.videosRecyclerView)
                val videosAdapter = v.adapter
                // Only adapters based on BaseVideoListAdapter can update a single video's data.
                if (videosAdapter is BaseVideoListAdapter<*>) {
                    videosAdapter.updateDataForVideo(event.videoVO)
                }
            }

            else -> {
            }
        }
    }

    /******************************************************************************
     * Companion
     */

    companion object {
        /**
         * Log tag; the class's fully qualified name.
         */
        private val TAG = ProgramDetailFragment::class.java.name

        // Properties
        const val ARG_PROGRAM_VO = "arg.program.vo"

        /**
         * Bundles the program under ARG_PROGRAM_VO and the page properties under the literal key
         * pageProperties.
         */
        fun newInstance(
            programVO: ProgramVO,
            pageProperties: PageProperties
        ): ProgramDetailFragment {
            val frag = ProgramDetailFragment()

            val args = Bundle()
            args.putParcelable(ARG_PROGRAM_VO, programVO)
            args.putParcelable("pageProperties", pageProperties)
            frag.arguments = args

            return frag
        }

        /**
         * Builds the fragment through ViewstatesFactory, not newInstance, and posts a navigation
         * event; whichever EventBus subscriber handles NavigateToFragmentEvent performs the
         * transaction.
         */
        fun navToThis(
            breadcrumb: ArrayList<String>?,
            programVO: ProgramVO
        ) {
            val frag = ViewstatesFactory.makeFragment(
                ViewstatesFactory.ViewstateType.ProgramDetail,
                breadcrumb,
                programVO
            )
            val ev = NavigateToFragmentEvent(frag, true, false)
            EventBus.getDefault().post(ev)
        }
    }
}
