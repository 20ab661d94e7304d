/*
 * Shows the downloaded videos as a video list, with its own empty-state view and list refreshes
 * driven by download events from the EventBus. The inherited list fragment supplies
 * mNoEntriesView, mVideoListAccessor, videoListAdapter and pageProperties, and this class only
 * customises them. onDownloadsModelEvent fetches the accessor's videos again for every event and
 * then re-sorts the list, removes one entry or updates one entry, depending on the event type. The
 * companion object builds the fragment with its arguments bundle and posts a navigation event to
 * show it.
 */
package de.alvenor.videoapp.downloads

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.core.content.ContextCompat
import de.alvenor.videoapp.R
import de.alvenor.videoapp.downloads.models.DownloadsModel
import de.alvenor.videoapp.downloads.models.DownloadsModel.DownloadsModelEvent.Type.UPDATE_BY_ADD
import de.alvenor.videoapp.downloads.models.DownloadsModel.DownloadsModelEvent.Type.UPDATE_BY_DELETE
import de.alvenor.videoapp.downloads.models.DownloadsModel.DownloadsModelEvent.Type.UPDATE_BY_DOWNLOAD_BATCH_STATUS
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.model.videoListAccessor.IVideoListAccessor
import de.alvenor.videoapp.global.model.videoListAccessor.VideoListAccessorFactory
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.videoList.VideoListFragment
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel
import java.util.ArrayList
import kotlin.Lazy
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.compat.ViewModelCompat

class DownloadsFragment : VideoListFragment() {

    /**
     * Resolved lazily through Koin, so the view model is only created when the empty-state button
     * is first tapped.
     */
    private val viewModel: Lazy<VideosViewModel> = ViewModelCompat.viewModel(this, VideosViewModel::class.java)

    /**
     * Only the empty-state view is configured here, and only when the base class has created it.
     * Its button opens the video categories screen with the current breadcrumb.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mNoEntriesView?.let {
            it.noEntriesIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_download_finish)
            it.noEntriesHeadline = ""
            it.noEntriesButton = null
            it.noEntriesSubline = it.context?.getString(R.string.downloads_no_entries_headline)
            it.button?.setOnClickListener {
                viewModel.value.showVideoCategoriesScreen(pageProperties?.breadcrumb)
            }
        }
    }

    override fun getNavigationBarTitle(context: Context): String {
        return context.getString(R.string.title_downloads)
    }

    /**
     * Runs on the main thread because every branch touches the adapter or header views. It returns
     * early when the fragment has no context, for example after it is detached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onDownloadsModelEvent(event: DownloadsModel.DownloadsModelEvent) {
        val context = context ?: return

        mVideoListAccessor?.let { accessor ->
            accessor.fetchVideos(context)?.onSuccess { task ->
                val videos = task.result
                // ADD re-applies sorting and filtering to the whole fetched list. DELETE removes
                // only the event's video from the adapter. BATCH_STATUS refreshes a single row and
                // leaves the header as it is. Any other type is ignored.
                when (event.type) {
                    UPDATE_BY_ADD -> {
                        applySortingAndFilter(videos)
                        updateHeaderVisibility(videos)
                    }
                    UPDATE_BY_DELETE -> {
                        videoListAdapter?.removeVideo(event.videoVO)
                        updateHeaderVisibility(videos)
                    }
                    UPDATE_BY_DOWNLOAD_BATCH_STATUS -> {
                        videoListAdapter?.updateDataForVideo(event.videoVO)
                    }
                    else -> null
                }
            }
        }
    }

    companion object {
        /**
         * Both values must be Parcelable or null, because the casts throw for any other non-null
         * object. The keys are the ones the list fragment reads back from its arguments.
         */
        fun newInstance(videoListAccessor: IVideoListAccessor?, pageProperties: PageProperties?): DownloadsFragment {
            val fragment = DownloadsFragment()
            val args = Bundle()
            args.putParcelable("videoListAccessorKey", videoListAccessor as Parcelable?)
            args.putParcelable("pageProperties", pageProperties as Parcelable?)
            fragment.arguments = args
            return fragment
        }

        /**
         * Does nothing when categoryVO is null. Otherwise it builds the accessor for that category
         * and posts the fragment for navigation instead of showing it directly.
         */
        fun navToThis(breadcrumb: ArrayList<String>?, categoryVO: FirestoreCategoryVO?) {
            categoryVO?.let {
                val accessor = VideoListAccessorFactory.getAccessorForCategory(categoryVO)

                ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.DownloadsList, breadcrumb, accessor).let { fragment ->
                    EventBus.getDefault().post(NavigateToFragmentEvent(fragment, true, false))
                }
            }
        }
    }
}
