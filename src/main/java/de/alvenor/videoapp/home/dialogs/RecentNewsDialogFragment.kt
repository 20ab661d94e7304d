/*
 * Fullscreen dialog that pages through the latest news items from FirestoreRecentNewsModel, with
 * tabs whose enabled state marks seen items. Creation logs a viewed event. The view then sets the
 * adapter and tab binding before the base class restores the page. Each selected page is marked
 * visited and the tabs are refreshed. A news button click is tracked, then opens a deep link in
 * the app or an external link through an ACTION_VIEW intent.
 */
package de.alvenor.videoapp.home.dialogs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageButton
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.parser.DeepLinkingParser
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.home.adapters.RecentNewsAdapter
import de.alvenor.videoapp.home.models.FirestoreRecentItemsModelEvent
import de.alvenor.videoapp.home.models.FirestoreRecentNewsModel
import de.alvenor.videoapp.home.viewModel.HomeViewModel
import de.alvenor.videoapp.home.vos.RecentNewsVO

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent

class RecentNewsDialogFragment : BaseRecentItemsDialogFragment(),
    IRecentNewsDialogFragment {
    private val newsViewModel: FirestoreRecentNewsModel = KoinJavaComponent.get(FirestoreRecentNewsModel::class.java)
    private val viewModel: HomeViewModel by viewModel()
    private val trackingHelper: TrackingHelper by KoinJavaComponent.inject(TrackingHelper::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The breadcrumb is force-unwrapped, so this throws unless pageProperties carries a
        // breadcrumb. The event is sent before super.onCreate.
        trackingHelper.trackMixpanelEvent("News viewed", hashMapOf<String, Any>(
            "type" to "News",
            "breadcrumb" to pageProperties?.breadcrumb!!,
            "has_unseen_entries" to newsViewModel.hasUnseen(requireContext()).toString()
        ))

        super.onCreate(savedInstanceState)
    }

    /**
     * Looked up again on every access through requireView, so both getters throw once the view is
     * gone.
     */
    override val viewPager: ViewPager
        get() {
            return requireView().findViewById(R.id.viewPager)
        }

    override val tabLayout: TabLayout
        get() {
            return requireView().findViewById(R.id.tabLayout)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_news_view_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewPager = view.findViewById<ViewPager>(R.id.viewPager)
        val viewTabs = view.findViewById<TabLayout>(R.id.tabLayout)
        val closeButton = view.findViewById<AppCompatImageButton>(R.id.closeButton)

        // The adapter is passed this fragment as the callback for its news buttons.
        viewPager.adapter =
            RecentNewsAdapter(newsViewModel.latestItems, this)

        viewTabs.setupWithViewPager(viewPager)

        closeButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            dismiss()
        }

        // super runs last so the adapter and tabs exist before the base class registers its
        // listener and posts the page restore.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onPageSelected(index: Int) {
        // A null list, an index past the list or an item without id dismisses the dialog instead
        // of marking a page visited.
        val id = newsViewModel.latestItems?.getOrNull(index)?.id
        id?.let {
            newsViewModel.setItemAsVisited(requireContext(), id)
        } ?: run {
            dismiss()
        }

        // Posted, and skipped if the view was destroyed meanwhile, because updateSeenPages reads
        // tabLayout through requireView.
        viewPager.post {
            if (view != null) updateSeenPages()
        }
    }

    override fun updateSeenPages() {
        // The first child of the TabLayout holds one view per tab
        val group = tabLayout.getChildAt(0) as ViewGroup
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            // Tab i is enabled only when the id of item i is in seenNewItemIds.
            child.isEnabled = newsViewModel.seenNewItemIds.contains(newsViewModel.latestItems?.getOrNull(i)?.id)
        }

        // The update event is posted so it fires after the tab states have been applied.
        group.post {
            FirestoreRecentItemsModelEvent.dispatchUpdate()
        }
    }

    override fun onNewsButtonClick(newsVO: RecentNewsVO) {
        // This is the tracked target: the deep link unless it contains "live-klassen", else the
        // external link, else the text "Show News". For example, a "live-klassen" deep link with
        // no external link tracks "Show News".
        var deeplink = newsVO.deeplink?.takeIf { !it.contains("live-klassen")} ?: newsVO.externalLink ?: "Show News"
        val metaData = mutableMapOf<String, Any>(
            "action" to "ye-news"
        )
        pageProperties?.breadcrumb?.let {
            metaData["breadcrumb"] = it
        }
        metaData["news_id"] = (newsVO.id ?: "")
        trackingHelper.trackCTAClick(metaData, newsVO.buttonLabel ?: "", "Home - YE News", deeplink)

        // A deep link without "live-klassen" is parsed into HomeViewModel, then the dialog closes
        // and returns. Any other case falls through to the external link.
        newsVO.deeplink?.run {
            if (!contains("live-klassen")) {
                val parsedData = DeepLinkingParser()
                val deeplinkUri = Uri.parse(newsVO.deeplink)
                parsedData.parse(deeplinkUri)
                viewModel.setDeeplinkData(parsedData)
                dismiss()
                return
            }
        }

        // With neither a usable deep link nor an external link, the click is only tracked.
        if(newsVO.externalLink != null) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(newsVO.externalLink)))
        }
    }

    companion object {
        const val TAG = "RecentNewsDialog"

        /**
         * Stores pageProperties in the arguments under the key "pageProperties".
         */
        fun newInstance(pageProperties: PageProperties): RecentNewsDialogFragment {
            val fragment = RecentNewsDialogFragment()

            Bundle().apply {
                putParcelable("pageProperties", pageProperties)
                fragment.arguments = this
            }

            return fragment
        }
    }
}
