/*
 * Shows one user program's units as ViewPager pages, where each page is a ProgramUnitView found by
 * its adapter tag. The arguments supply the user program, an optional unit index, page properties
 * and a video list accessor. onViewCreated fetches the unit videos behind a loader, then initView
 * builds the adapter and jumps to the chosen unit. Page changes, button clicks and EventBus events
 * all look up the current page's view by tag to update it or the stored current unit. The status
 * bar is recolored from the program's color on start and restored on stop from values saved in
 * onCreate.
 */
package de.alvenor.videoapp.programs

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.R
import de.alvenor.videoapp.downloads.models.DownloadsModel
import de.alvenor.videoapp.global.events.NoInternetEvent
import de.alvenor.videoapp.global.events.VideoDataChangedEvent
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.events.navigation.UpdateNavigationTitleEvent
import de.alvenor.videoapp.global.extensions.hideLoader
import de.alvenor.videoapp.global.extensions.showLoader
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.MessageBannerHelper
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.global.model.videoListAccessor.IVideoListAccessor
import de.alvenor.videoapp.global.model.videoListAccessor.VideoListAccessorFactory
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.programs.adapters.programUnits.ProgramUnitsAdapter
import de.alvenor.videoapp.programs.dialogs.ProgramDetailArticleViewBottomSheet
import de.alvenor.videoapp.programs.models.IUserProgramsModel
import de.alvenor.videoapp.programs.models.UserProgramsModel
import de.alvenor.videoapp.programs.viewModel.ProgramViewModel
import de.alvenor.videoapp.programs.views.programUnits.ProgramUnitView
import de.alvenor.videoapp.programs.vos.ArticleVO
import de.alvenor.videoapp.programs.vos.ProgramUnitVO
import de.alvenor.videoapp.programs.vos.UserProgramUnitVO
import de.alvenor.videoapp.programs.vos.UserProgramVO
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent

/**
 * Acts as its own unit-view click listener and page-change listener, and is registered on the
 * default EventBus from onCreate until onDestroy.
 */
class ProgramUnitsFragment : ABaseFragment(),
	ProgramUnitView.OnClickListener,
	ViewPager.OnPageChangeListener {

	/**
	 * Filled from the arguments in onCreate and handed to every unit view's initView; it stays
	 * null when the argument is absent.
	 */
	private var mVideoListAccessor: IVideoListAccessor? = null

	private var adapter: ProgramUnitsAdapter? = null

	/**
	 * Both current-unit fields are set in initView, onPageSelected and onUserProgramsChanged; the
	 * unit's readableUnitIndex feeds the navigation title.
	 */
	private var currentUserProgramUnitVO: UserProgramUnitVO? = null
	private var currentProgramUnitVO: ProgramUnitVO? = null
	private val viewModel by viewModel<ProgramViewModel>()
	private val userProgramsModel by KoinJavaComponent.inject<IUserProgramsModel>(IUserProgramsModel::class.java)
	private val connectivityModel by KoinJavaComponent.inject<IConnectivityModel>(IConnectivityModel::class.java)

	/**
	 * Both fields stay -1 when there is no activity or window at onCreate, and are passed
	 * unchanged to ViewUtils.updateStatusBar.
	 */
	private var previousStatusBarIconColorStatus: Int = -1
	private var previousStatusBarColor: Int = -1

	/**
	 * Read from the arguments on every access, so replacing the parcelable in
	 * onUserProgramsChanged changes what every later read returns.
	 */
	private val currentUserProgramVO: UserProgramVO?
		get() = arguments?.getParcelable("arg.user.program.vo")

	/**
	 * Null only when the key is missing, which lets initView fall back to nextUnitIndex; a stored
	 * 0 stays 0.
	 */
	private val unitIndex: Int?
		get() = arguments?.run {
			return if (containsKey("video_user_program_unit_index")) {
				getInt("video_user_program_unit_index")
			} else null
		}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// old colors
		previousStatusBarColor = activity?.window?.statusBarColor ?: -1
		previousStatusBarIconColorStatus = activity?.window?.decorView?.systemUiVisibility ?: -1

		arguments?.run {
			mVideoListAccessor = getParcelable("videoListAccessorKey")
		}

		// Subscribers can fire while no view exists, which is why every handler reaches the pager
		// through view?.
		EventBus.getDefault().register(this)
	}

	override fun onStart() {
		super.onStart()

		val navigationBarBgTint = getNavigationBarBgTint()
		// Called with false here and with true in onStop, plus the colors saved in onCreate; the
		// tint depends on the program's background color.
		ViewUtils.updateStatusBar(activity as Activity?, activity?.window, false, previousStatusBarColor, previousStatusBarIconColorStatus, navigationBarBgTint, 300L)
	}

	override fun onStop() {
		ViewUtils.updateStatusBar(activity as Activity?, activity?.window, true, previousStatusBarColor, previousStatusBarIconColorStatus, null, 300L)
		super.onStop()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_program_units, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The else branch runs both when there is no program argument and when fetchUnitsVideos
		// returns null, because run then yields null.
		showLoader()

		currentUserProgramVO?.run {
			// hideLoader and initView run only after the fetch task completes.
			fetchUnitsVideos(view.context)?.continueWith {
				hideLoader()
				initView()
			}
		} ?: run {
			val rootLayout = activity?.findViewById<View>(R.id.root_layout)
			MessageBannerHelper.notifyGenericError(rootLayout, view.context.getString(R.string.error_default_headline))
			hideLoader()
		}
	}

	private fun initView() {
		currentUserProgramVO?.run {
			val viewPager = view?.findViewById<ViewPager>(R.id.viewPager)
			if (viewPager != null) {
				// Clearing the old adapter lets repeated initView calls start from a fresh
				// adapter.
				viewPager.adapter = null
			}

			adapter = ProgramUnitsAdapter(this, this@ProgramUnitsFragment)
			// The pager stays hidden while the adapter is set and the start page is chosen.
			viewPager?.visibility = View.INVISIBLE
			viewPager?.addOnPageChangeListener(this@ProgramUnitsFragment)
			viewPager?.setAdapter(adapter)

			// An explicit argument wins; otherwise the program's nextUnitIndex is used.
			val index = unitIndex ?: nextUnitIndex

			currentUserProgramUnitVO = getUserProgramUnit(index)
			currentProgramUnitVO = getProgramUnit(index)
			// readableUnitIndex is 1-based and pager positions are 0-based, so readable unit 3
			// opens page 2; a missing unit uses DEFAULT_INDEX 1, which gives page 0.
			val newItemIndex = (currentProgramUnitVO?.readableUnitIndex ?: DEFAULT_INDEX) - 1

			viewPager?.setCurrentItem(newItemIndex, false)

			// Posting waits for the pager to lay out its pages so the tag lookup can find the
			// view. When the start page is 0, setCurrentItem causes no page change, so
			// onPageSelected would not initialize that page.
			viewPager?.post {
				// The fragment may be detached before the posted block runs.
				if (!this@ProgramUnitsFragment.isAdded) return@post
				val unitView = viewPager.findViewWithTag<ProgramUnitView>(ProgramUnitsAdapter.getTag(newItemIndex))

				unitView?.initView(this@ProgramUnitsFragment.getActivity(), mVideoListAccessor, pageProperties)
			}

			viewPager?.visibility = View.VISIBLE
		}
	}

	override fun onDestroy() {
		val viewPager = view?.findViewById<ViewPager>(R.id.viewPager)
		if (viewPager != null) {
			viewPager?.adapter = null
		}

		super.onDestroy()
		EventBus.getDefault().unregister(this)
	}

	companion object {
		const val DEFAULT_INDEX = 1

		/**
		 * unitIndex is stored only when non-null, so the unitIndex getter can tell "not given"
		 * from a real index.
		 */
		fun newInstance(userProgramVO: UserProgramVO, unitIndex: Int? = null, pageProperties: PageProperties)
				: ProgramUnitsFragment {
			return ProgramUnitsFragment().apply {
				arguments = Bundle().apply {
					putParcelable("arg.user.program.vo", userProgramVO)
					putParcelable("pageProperties", pageProperties)
					unitIndex?.let {
						putInt("video_user_program_unit_index", it)
					}
				}
			}
		}

		/**
		 * A category accessor is built only when a category is given; the fragment comes from
		 * ViewstatesFactory and is shown by posting a NavigateToFragmentEvent.
		 */
		fun navToThis(breadcrumb: ArrayList<String>? = null, programVO: UserProgramVO? = null, unitIndex: Int? = null, categoryVO: FirestoreCategoryVO?) {
			var categoryVideoAccessor: IVideoListAccessor? = null
			if (categoryVO != null) {
				categoryVideoAccessor = VideoListAccessorFactory.getAccessorForCategory(categoryVO)
			}

			val fragment: Fragment = ViewstatesFactory.makeFragment(
				ViewstatesFactory.ViewstateType.ProgramUnit,
				breadcrumb,
				programVO,
				unitIndex,
				categoryVideoAccessor
			)
			EventBus.getDefault().post(NavigateToFragmentEvent(fragment, true, false))
		}
	}

	/**
	 * Each selection reinitializes the page's view, and the current unit and title change only
	 * when that view has a programUnitVO.
	 */
	override fun onPageSelected(position: Int) {
		val viewPager = view?.findViewById<ViewPager>(R.id.viewPager)
		viewPager?.findViewWithTag<ProgramUnitView>(ProgramUnitsAdapter.getTag(position))?.also { programUnitView ->
			programUnitView.initView(activity, mVideoListAccessor, pageProperties)
			programUnitView.programUnitVO?.also { unitVO ->
				currentProgramUnitVO = unitVO
				currentUserProgramUnitVO = programUnitView.userProgramUnitVO
				updateNavigationBarTitle(unitVO.readableUnitIndex)
			}
		}
	}

	override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
	}

	override fun onPageScrollStateChanged(state: Int) {
	}

	override fun onLeaveButtonClick() {
		// The checks run in order: content availability, then connectivity, then the leave
		// request; the screen pops only on success.
		if (!viewModel.isContentAvailable(pageProperties?.breadcrumb)) return

		if (!connectivityModel.isConnected()) {
			EventBus.getDefault().post(NoInternetEvent())
			return
		}

		currentUserProgramVO?.program?.also {
			context?.also { ctx ->
				viewModel.leaveProgram(ctx, it).onSuccess {
					activity?.onBackPressed()
				}
			}
		}
	}

	override fun onPrevButtonClick() {
		val viewPager = view?.findViewById<ViewPager>(R.id.viewPager)
		// ViewPager clamps the target to the valid page range, so pressing previous on page 0
		// stays on page 0.
		viewPager?.setCurrentItem(viewPager.currentItem - 1)
	}

	override fun onNextButtonClick() {
		val viewPager = view?.findViewById<ViewPager>(R.id.viewPager)
		viewPager?.setCurrentItem(viewPager.currentItem + 1)
	}

	override fun onArticleItemClick(articleVO: ArticleVO) {
		val viewPager = view?.findViewById<ViewPager>(R.id.viewPager)

		if (!viewModel.isContentAvailable(pageProperties?.breadcrumb)) return

		// already open? do nothing
		activity?.supportFragmentManager?.findFragmentByTag("ArticleViewBottomSheet")?.also {
			return
		}

		val selectedItemIndex = viewPager?.currentItem ?: 0
		val unitView: ProgramUnitView? = viewPager?.findViewWithTag<ProgramUnitView>(ProgramUnitsAdapter.getTag(selectedItemIndex))

		// Passes the page's programUnitVO index field, not the 1-based readable index.
		ProgramDetailArticleViewBottomSheet.navToThis(pageProperties?.breadcrumb, articleVO, currentUserProgramVO, unitView?.programUnitVO?.index)
	}

	@Subscribe
	fun onVideoDataChangedEvent(event: VideoDataChangedEvent) {
		val viewPager: ViewPager? = view?.findViewById(R.id.viewPager)
		val selectedItemIndex: Int = viewPager?.currentItem ?: 0
		val unitView: ProgramUnitView? = viewPager?.findViewWithTag(ProgramUnitsAdapter.getTag(selectedItemIndex))
		// Only the visible page's video adapter is refreshed.
		unitView?.videosAdapter?.updateDataForVideo(event.videoVO)
	}

	@Subscribe
	fun onVideoDownloadStatusChanged(event: DownloadsModel.DownloadsModelEvent) {
		val viewPager = view?.findViewById<ViewPager>(R.id.viewPager)
		val selectedItemIndex = viewPager?.currentItem ?: 0
		val unitView = viewPager?.findViewWithTag<ProgramUnitView>(ProgramUnitsAdapter.getTag(selectedItemIndex))

		// Download events other than batch-status updates are ignored.
		if (unitView != null && event.type == DownloadsModel.DownloadsModelEvent.Type.UPDATE_BY_DOWNLOAD_BATCH_STATUS) {
			unitView.videosAdapter?.updateDataForVideo(event.videoVO)
		}
	}

	@Subscribe
	fun onUserProgramsChanged(event: UserProgramsModel.UserProgramsModelEvent) {
		// The work runs 1200 after the event and is skipped if the fragment is detached or the
		// program or current unit index is missing.
		view?.postDelayed({
			if (!isAdded) return@postDelayed
			val program = currentUserProgramVO?.program
			val unitIndex = currentProgramUnitVO?.index

			if (program == null || unitIndex == null) return@postDelayed

			if (event.type == UserProgramsModel.UserProgramsModelEvent.Type.USER_PROGRAMS_UPDATE) {
				val userProgramVO = userProgramsModel.getRunningUserProgramVO(program)

				if (userProgramVO != null) {
					// Replacing the argument makes currentUserProgramVO return the updated program
					// from now on.
					arguments?.run {
						putParcelable("arg.user.program.vo", userProgramVO)
					}

					// These lookups use the unit's own index field. The unitIndex declared below
					// is the pager position and shadows it, so the unit view's lists are indexed
					// by page position.
					currentUserProgramUnitVO = currentUserProgramVO?.getUserProgramUnit(unitIndex)
					currentProgramUnitVO = currentUserProgramVO?.getProgramUnit(unitIndex)

					val viewPager = view?.findViewById<ViewPager>(R.id.viewPager)
					val unitIndex = viewPager?.currentItem ?: 0
					val unitView = viewPager?.findViewWithTag<ProgramUnitView>(ProgramUnitsAdapter.getTag(unitIndex))

					if (unitView != null) {
						adapter?.update(userProgramVO)
						unitView.userProgramVO = userProgramVO
						unitView.programUnitVO = userProgramVO.program?.units?.get(unitIndex)
						unitView.userProgramUnitVO = userProgramVO.units?.get(unitIndex)
						// A unit counts as completed when the whole program is finished or the
						// unit itself has a completion time.
						unitView.isCompleted = userProgramVO.finishedAt != null || unitView.userProgramUnitVO?.completedAt != null
					}
				}
			} else if (event.type == UserProgramsModel.UserProgramsModelEvent.Type.PROGRAM_COMPLETE_UPDATE) {
				val viewPager = view?.findViewById<ViewPager>(R.id.viewPager)
				val program = currentUserProgramVO?.program
				if (program != null) {
					val userProgramVO = userProgramsModel.getCompletedUserProgramVO(program)

					if (userProgramVO != null) {
						val unitIndex = viewPager?.currentItem ?: 0
						val programUnitView = viewPager?.findViewWithTag<ProgramUnitView>(ProgramUnitsAdapter.getTag(unitIndex))
						if (programUnitView != null) {
							adapter?.update(userProgramVO)
							programUnitView.userProgramVO = userProgramVO
							programUnitView.isCompleted = userProgramVO.finishedAt != null || programUnitView.userProgramUnitVO?.completedAt != null
						}
					}
				}
			}
		}, 1200)
	}

	/**
	 * The program's color string goes through Color.parseColor; without one, the base fragment's
	 * tint is used.
	 */
	override fun getNavigationBarBgTint(): Int {
		val color = currentUserProgramVO?.program?.backgroundColor
		return if (color != null) {
			Color.parseColor(color)
		} else {
			super.getNavigationBarBgTint()
		}
	}

	/**
	 * All three tints use the same accent font color and fall back to white when there is no
	 * context.
	 */
	override fun getNavigationBarTextTint(): Int {
		return context?.let { ctx ->
			ContextCompat.getColor(ctx, R.color.accentButtonFontColor)
		} ?: Color.WHITE
	}

	override fun getNavigationBarIconTint(): Int {
		return context?.let { ctx ->
			ContextCompat.getColor(ctx, R.color.accentButtonFontColor)
		} ?: Color.WHITE
	}

	override fun getNavigationBarSeparatorTint(): Int {
		return context?.let { ctx ->
			ContextCompat.getColor(ctx, R.color.accentButtonFontColor)
		} ?: Color.WHITE
	}

	/**
	 * With readable index 3 this gives "<focus name> | 3"; without a current unit it shows
	 * DEFAULT_INDEX 1.
	 */
	override fun getNavigationBarTitle(context: Context): String {
		val primaryFocusName = currentUserProgramVO?.program?.primaryFocusName
		val readableUnitIndex = currentProgramUnitVO?.readableUnitIndex ?: DEFAULT_INDEX

		return String.format("%s | %d", primaryFocusName, readableUnitIndex)
	}

	/**
	 * Posts the title event only when both the focus name and the index are known, using the same
	 * format as getNavigationBarTitle.
	 */
	private fun updateNavigationBarTitle(readableUnitIndex: Int?) {
		val primaryFocusName = currentUserProgramVO?.program?.primaryFocusName

		if (primaryFocusName != null && readableUnitIndex != null) {
			val title = String.format("%s | %d", primaryFocusName, readableUnitIndex)
			EventBus.getDefault().post(UpdateNavigationTitleEvent(title))
		}
	}
}
