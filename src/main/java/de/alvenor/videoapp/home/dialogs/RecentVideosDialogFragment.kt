/*
 * Shows a dialog that pages through the latest video items from FirestoreRecentVideosModel, one
 * tab per item, and tracks which items have been visited. After a "News viewed" event at creation,
 * the view binds RecentVideosAdapter with the items, the activity, the breadcrumb and a
 * fragment-scoped VideoDetailViewModel. Selecting a page marks that item visited, or closes the
 * dialog when no item exists there. A posted updateSeenPages call then enables the tabs of seen
 * items and broadcasts an update event.
 */
package de.alvenor.videoapp.home.dialogs

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.home.adapters.RecentVideosAdapter
import de.alvenor.videoapp.home.models.FirestoreRecentItemsModelEvent
import de.alvenor.videoapp.home.models.FirestoreRecentVideosModel
import de.alvenor.videoapp.video.viewModel.VideoDetailViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent.get
import org.koin.java.KoinJavaComponent.inject

class RecentVideosDialogFragment : BaseRecentItemsDialogFragment() {

    /**
     * Assigned only in onViewCreated, so it stays null until the view exists.
     */
    private var adapter: RecentVideosAdapter? = null

    /**
     * Koin viewModel() scopes this model to the fragment itself, not to the activity.
     */
    private val viewModel: VideoDetailViewModel by viewModel()
    /**
     * Fetched eagerly from Koin when the fragment is constructed, not lazily on first use.
     */
    private val recentVideosModel: FirestoreRecentVideosModel = get(FirestoreRecentVideosModel::class.java)
    private val trackingHelper: TrackingHelper by inject(TrackingHelper::class.java)


    override fun onCreate(savedInstanceState: Bundle?) {
        // Here super.onCreate runs before the tracking. The double bang on breadcrumb still throws
        // if pageProperties or its breadcrumb is missing.
        super.onCreate(savedInstanceState)
        val mixpanelProperties = HashMap<String, Any>().apply {
            put("type", "Videos")
            put("breadcrumb", pageProperties?.breadcrumb!!)
            put("has_unseen_entries", recentVideosModel.hasUnseen(requireContext()).toString())
        }
        trackingHelper.trackMixpanelEvent("News viewed", mixpanelProperties)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_news_videos_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewPager: ViewPager = view.findViewById(R.id.viewPager)
        val tabLayout: TabLayout = view.findViewById(R.id.tabLayout)
        val closeButton: AppCompatImageButton = view.findViewById(R.id.closeButton)

        adapter = RecentVideosAdapter(recentVideosModel.latestItems, requireActivity(), pageProperties?.breadcrumb, viewModel)
        viewPager.adapter = adapter
        viewPager.isNestedScrollingEnabled = true


        tabLayout.setupWithViewPager(viewPager)
        closeButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            this.dismiss()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override val viewPager: ViewPager get() = requireView().findViewById(R.id.viewPager)
    override val tabLayout: TabLayout get() = requireView().findViewById(R.id.tabLayout)

    /**
     * A missing item or id at the index closes the dialog; otherwise the id is stored as visited.
     * Either way, the tab refresh is posted, and it is skipped if the view is gone by then.
     */
    override fun onPageSelected(index: Int) {
        val id = recentVideosModel.latestItems?.getOrNull(index)?.id
        if (id != null) {
            recentVideosModel.setItemAsVisited(requireContext(), id)
        } else {
            this.dismiss()
        }
        viewPager.post { if (view != null) updateSeenPages() }
    }


    override fun updateSeenPages() {
        // For items [x, y] where only y has been seen, tab 0 ends up disabled and tab 1 enabled. A
        // tab index past the end of latestItems is looked up with a null id.
        val tabStrip = tabLayout.getChildAt(0)
        (tabStrip as ViewGroup).let { tabGroups ->
            for (index in 0 until tabGroups.childCount) {
                tabStrip.getChildAt(index).isEnabled =
                    recentVideosModel.seenNewItemIds
                        .contains(recentVideosModel.latestItems?.getOrNull(index)?.id)
            }
        }
        // Posted so listeners react only after this refresh of tab states.
        tabStrip.post {
            FirestoreRecentItemsModelEvent.dispatchUpdate()
        }
    }

    companion object {
        const val TAG = "RecentVideosDialog"

        /**
         * Builds the dialog with the PageProperties stored under "pageProperties". onCreate
         * requires its breadcrumb to be non-null.
         */
        fun newInstance(pageProperties: PageProperties) = RecentVideosDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelable("pageProperties", pageProperties)
            }
        }
    }


}
