/*
 * Shows the latest news videos in a paged dialog with tabs, and turns taps on a video's buttons
 * into play, list, download, share, download-control or info actions. The generic base
 * ANewsViewDialogFragment is given the item view, video value object and model types; this
 * subclass supplies the model, the pager, the tab layout and the click callbacks, which the
 * adapter reaches through `this`. From onCreate to onDestroy the fragment is registered on the
 * default EventBus. Video-data and download-batch events find the matching page by the adapter's
 * tag and refresh it in place.
 */
package de.alvenor.videoapp.home.dialogs

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import de.alvenor.videoapp.R
import de.alvenor.videoapp.downloads.models.DownloadsModel
import de.alvenor.videoapp.global.command.video.DownloadVideoCommand
import de.alvenor.videoapp.global.command.video.PlayVideoCommand
import de.alvenor.videoapp.global.command.video.ShareVideoCommand
import de.alvenor.videoapp.global.events.VideoDataChangedEvent
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.global.views.video.DarkVideoItemView
import de.alvenor.videoapp.home.adapters.NewsVideosAdapter
import de.alvenor.videoapp.home.models.FirestoreNewsVideosModel
import de.alvenor.videoapp.home.viewModel.HomeViewModel
import de.alvenor.videoapp.home.views.NewsVideosItemView
import de.alvenor.videoapp.userLists.views.bottomMenu.ListSelectionBottomSheetMenu

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.java.KoinJavaComponent

class NewsVideosDialogFragment :
    ANewsViewDialogFragment<DarkVideoItemView, FirestoreVideoVO, FirestoreNewsVideosModel>(),
    INewsVideosDialogFragment {

    companion object {
        const val TAG = "NewsVideosDialog"

        /**
         * The page properties go into the arguments Bundle as a parcelable, so they survive when
         * the system recreates the fragment from its arguments.
         */
        fun newInstance(pageProperties: PageProperties): NewsVideosDialogFragment {
            val fragment = NewsVideosDialogFragment()
            val bundle = Bundle()
            bundle.putParcelable("pageProperties", pageProperties)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Resolved through Koin on first use, which happens only in the click handlers.
     */
    private val viewModel: HomeViewModel by lazy { getViewModel<HomeViewModel>() }
    /**
     * The model is the FirestoreNewsVideosModel object itself, so every instance of this dialog
     * reads the same shared state.
     */
    override val model: FirestoreNewsVideosModel = FirestoreNewsVideosModel
    private val trackingHelper: TrackingHelper by KoinJavaComponent.inject(TrackingHelper::class.java)

    /**
     * Assigned in onViewCreated; both event handlers call it to compute view tags, so they rely on
     * the view having been created.
     */
    private lateinit var adapter: NewsVideosAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //tracking
        val tmpTrackingProps: HashMap<String, Any> = HashMap()
        tmpTrackingProps["type"] = "Videos"
        // The !! makes onCreate throw a NullPointerException when pageProperties or its breadcrumb
        // is null.
        tmpTrackingProps["breadcrumb"] = pageProperties?.breadcrumb!!
        // The boolean is sent as its string form, "true" or "false".
        tmpTrackingProps["has_unseen_entries"] = model.hasUnseen().toString()
        trackingHelper.trackMixpanelEvent("News viewed", tmpTrackingProps)

        // The greenrobot EventBus throws when the same subscriber registers twice, hence the
        // isRegistered check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // unregister from the event bus
        if (EventBus.getDefault().isRegistered(this)) {
            // The guard mirrors onCreate, so unregister is only called for a registered
            // subscriber.
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_news_videos_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Pages come from model.latestElements as it stands when the view is created.
        adapter = NewsVideosAdapter(model.latestElements, this)
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        // setupWithViewPager makes the tabs follow the adapter's pages and the pager's current
        // position.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))

        requireView().findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            dismiss()
        }

        super.onViewCreated(view, savedInstanceState)
    }

    @Subscribe
    fun onVideoDataChangedEvent(event: VideoDataChangedEvent) {

        // findViewWithTag returns null when that video's page is not currently inflated, because
        // ViewPager keeps only pages near the current one; in that case nothing is refreshed.
        val tmpItemView =
            requireView().findViewById<ViewPager>(R.id.viewPager).findViewWithTag<NewsVideosItemView>(
                adapter.getTag(event.videoVO)
            )
        if (tmpItemView != null) {
            tmpItemView.update()
        }
    }

    @Subscribe
    fun onVideoDownloadStatusChanged(event: DownloadsModel.DownloadsModelEvent) {
        // Only batch-status updates are handled; every other event type returns without touching
        // the views.
        when (event.type) {
            DownloadsModel.DownloadsModelEvent.Type.UPDATE_BY_DOWNLOAD_BATCH_STATUS -> {
                val tmpItemView =
                    requireView().findViewById<ViewPager>(R.id.viewPager).findViewWithTag<NewsVideosItemView>(
                        adapter.getTag(event.videoVO)
                    )

                if (tmpItemView != null) {
                    // The inner item view is given the event's video object, so it shows the
                    // download state carried by the event.
                    tmpItemView.findViewById<DarkVideoItemView>(R.id.defaultVideoItemView).videoVO =
                        event.videoVO
                }
            }
            else -> {
                return
            }
        }
    }

    override fun getViewPager(): ViewPager = requireView().findViewById<ViewPager>(R.id.viewPager)

    override fun getTabLayout(): TabLayout = requireView().findViewById<TabLayout>(R.id.tabLayout)

    /**
     * The play, favorite, download and share actions are gated by isContentAvailable for this
     * breadcrumb, and they are skipped when the fragment has no activity.
     */
    override fun onPlayButtonClick(videoVO: FirestoreVideoVO) {
        if (viewModel.isContentAvailable(pageProperties?.breadcrumb)) {
            activity?.let {
                PlayVideoCommand(it, videoVO, pageProperties?.breadcrumb).execute()
            }
        }
    }

    override fun onFavoriteButtonClick(videoVO: FirestoreVideoVO) {
        if (viewModel.isContentAvailable(pageProperties?.breadcrumb)) {
            activity?.let {
                ListSelectionBottomSheetMenu.newInstance(it, videoVO, true).show()
            }
        }
    }

    override fun onDownloadButtonClick(videoVO: FirestoreVideoVO) {
        if (viewModel.isContentAvailable(pageProperties?.breadcrumb)) {
            activity?.let {
                DownloadVideoCommand(it, videoVO).execute()
            }
        }
    }

    override fun onShareButtonClick(videoVO: FirestoreVideoVO) {
        if (viewModel.isContentAvailable(pageProperties?.breadcrumb)) {
            activity?.let {
                ShareVideoCommand(videoVO, it).execute()
            }
        }
    }

    /**
     * The pause, resume and retry controls bypass the content check and go straight to the view
     * model.
     */
    override fun onPauseDownloadClick(videoVO: FirestoreVideoVO) {
        viewModel.pauseDownload(videoVO)
    }

    override fun onResumeDownloadClick(videoVO: FirestoreVideoVO) {
        viewModel.resumeDownload(videoVO)
    }

    override fun onRetryDownloadClick(videoVO: FirestoreVideoVO) {
        viewModel.retryDownload(videoVO)
    }

    override fun onVideoInfoButtonClick(videoVO: FirestoreVideoVO?) {
        videoVO?.let {
            // The tag check stops a quick second tap from stacking another info sheet on top of an
            // open one.
            if (activity?.supportFragmentManager?.findFragmentByTag("NewsVideoInfoDialog") != null) return

            activity?.supportFragmentManager?.let {
                NewsVideoInfoBottomSheetDialogFragment.newInstance(videoVO.description).show(it, "NewsVideoInfoDialog")
            }
        }
    }

}
