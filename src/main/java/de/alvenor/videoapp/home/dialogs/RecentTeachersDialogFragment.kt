/*
 * Shows a dialog that pages through the latest teacher items from FirestoreRecentTeachersModel in
 * a ViewPager, with one tab per item, and records which items the user has visited. Creation logs
 * a "News viewed" event, and the view then binds RecentTeachersAdapter to the pager and tabs. Each
 * page selection marks that item visited, then a posted updateSeenPages call refreshes the tab
 * states and broadcasts an update. The adapter gets this fragment as its callback, so its videos
 * button leads to onShowTeacherVideosButtonClick, which sets that teacher as the only filter in
 * the activity-shared search filters and closes the dialog.
 */
package de.alvenor.videoapp.home.dialogs

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.activityViewModels
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.home.adapters.RecentTeachersAdapter
import de.alvenor.videoapp.home.models.FirestoreRecentItemsModelEvent
import de.alvenor.videoapp.home.models.FirestoreRecentTeachersModel
import de.alvenor.videoapp.home.vos.RecentTeacherVO
import org.koin.java.KoinJavaComponent.inject

class RecentTeachersDialogFragment : BaseRecentItemsDialogFragment(), INewTeachersDialogFragment {

    /**
     * Scoped to the host activity, so filters set here outlive this dialog after it is dismissed.
     */
    private val filterAndSearchViewModel: FilterAndSearchViewModel by activityViewModels()
    private val recentTeachersModel by inject<FirestoreRecentTeachersModel>(FirestoreRecentTeachersModel::class.java)
    private val trackingHelper: TrackingHelper by inject(TrackingHelper::class.java)


    override fun onCreate(savedInstanceState: Bundle?) {

        // The double bang throws if pageProperties or its breadcrumb is null, so both must be
        // present when onCreate runs. hasUnseen is read before any page is marked visited and is
        // sent as the string "true" or "false".
        val mixpanelProperties = HashMap<String, Any>().apply {
            put("type", "Teachers")
            put("breadcrumb", pageProperties?.breadcrumb!!)
            put("has_unseen_entries", recentTeachersModel.hasUnseen(requireContext()).toString())
        }
        trackingHelper.trackMixpanelEvent("News viewed", mixpanelProperties)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_news_teachers_dialog_fragment, container, false)
    }

    /**
     * Both properties look the view up on every access and throw through requireView when no view
     * exists. They are only usable between onCreateView and the destruction of the view.
     */
    override val viewPager: ViewPager get() = requireView().findViewById(R.id.viewPager)
    override val tabLayout: TabLayout get() = requireView().findViewById(R.id.tabLayout)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewPager: ViewPager = view.findViewById(R.id.viewPager)
        val tabLayout: TabLayout = view.findViewById(R.id.tabLayout)
        val closeButton: AppCompatImageButton = view.findViewById(R.id.closeButton)

        // The adapter gets the items list as it stands now, plus this fragment as its listener.
        viewPager.adapter = RecentTeachersAdapter(recentTeachersModel.latestItems, this)
        tabLayout.setupWithViewPager(viewPager)
        closeButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            this.dismiss()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * An index with no item, or an item without an id, closes the dialog instead of marking
     * anything as visited.
     */
    override fun onPageSelected(index: Int) {
        val id = recentTeachersModel.latestItems?.getOrNull(index)?.id
        if (id != null) {
            recentTeachersModel.setItemAsVisited(requireContext(), id)
        } else {
            this.dismiss()
        }
        // The refresh is posted so it runs after the work already queued on the view. The null
        // check skips it when the view has been torn down in the meantime, for example after the
        // dismiss above.
        viewPager.post { if (view != null) updateSeenPages() }
    }

    override fun onShowTeacherVideosButtonClick(recentTeacherVO: RecentTeacherVO?) {
        // Nothing happens unless both the item and its teacher are present.
        recentTeacherVO?.let { recentTeacher ->
            recentTeacher.teacherVO?.let { teacher ->

                val mixpanelProperties = mutableMapOf<String, Any>()
                mixpanelProperties["action"] = "Show Videos"
                // Breadcrumb and teacher name are added only when present, so the map never holds
                // null values.
                pageProperties?.breadcrumb?.let { mixpanelProperties["breadcrumb"] = it }
                mixpanelProperties["teacher_id"] = teacher.id
                teacher.name?.let { mixpanelProperties["teacher_name"] = it }
                // Builds the button label for tracking by filling the teacher name into the string
                // resource. A missing context gives an empty pattern, and a missing name gives an
                // empty argument.
                val ctaButtonText = String.format(
                    context?.getString(R.string.home_news_teachers_videos_button)
                        ?: "",
                    teacher.name ?: ""
                )
                trackingHelper.trackCTAClick(
                    mixpanelProperties,
                    ctaButtonText,
                    "Home - New Teachers",
                    "Videos List screen"
                )

                // Filters are cleared first so the teacher becomes the only applied filter before
                // submission. The dialog closes only in the continuation of the task that
                // submitFilters returns. Without a context, none of this runs.
                context?.let { context ->
                    filterAndSearchViewModel.resetAllFilters(true)
                    filterAndSearchViewModel.appliedFilterTeachers.add(teacher.id)
                    filterAndSearchViewModel.submitFilters(context, false).continueWith {
                        this.dismiss()
                    }
                }
            }
        }
    }


    override fun updateSeenPages() {
        // The first child of the TabLayout is treated as the strip that holds one view per tab.
        // Each tab is enabled only if its item's id is in seenNewItemIds. For ids [a, b, c] with
        // only a seen, tab 0 becomes enabled and tabs 1 and 2 disabled.
        val tabStrip = tabLayout.getChildAt(0)
        (tabStrip as ViewGroup).let { tabGroups ->
            for (index in 0 until tabGroups.childCount) {
                tabStrip.getChildAt(index).isEnabled =
                    recentTeachersModel.seenNewItemIds
                        .contains(recentTeachersModel.latestItems?.getOrNull(index)?.id)
            }
        }
        // The update event is posted so listeners hear of it after this pass of tab state changes.
        tabStrip.post {
            FirestoreRecentItemsModelEvent.dispatchUpdate()
        }
    }


    companion object {
        const val TAG = "RecentTeacherDialog"

        /**
         * Stores the PageProperties in the arguments under the key "pageProperties". onCreate
         * dereferences pageProperties and its breadcrumb with the double bang.
         */
        fun newInstance(pageProperties: PageProperties) = RecentTeachersDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelable("pageProperties", pageProperties)
            }
        }
    }
}
