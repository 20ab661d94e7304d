/*
 * Shows a bottom sheet with a video's details: title, teacher, levels, duration, style, effort,
 * accessories, target, rating and an HTML description. newInstance packs the peek height, video id
 * and page properties into the arguments bundle. navToThis instead builds the fragment through
 * ViewstatesFactory and posts it on the EventBus for navigation. Once the view exists, the id from
 * the arguments is loaded through the VideoDetailViewModel. The result is kept in videoVO, and
 * updateUI fills the labels from it.
 */
package de.alvenor.videoapp.video.bottomsheets

import android.content.Context
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.telbenor.text.TextHelper
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.dialogs.ARoundedBottomSheetDialogFragment
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.helper.DisplayHelper
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.video.viewModel.VideoDetailViewModel

import kotlinx.android.synthetic.main.fragment_video_info_bottomsheet.*

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent

class VideoInfoBottomSheetFragment : ARoundedBottomSheetDialogFragment() {

    /**
     * Read from the arguments on each access. It is null when no arguments were set or the key is
     * missing, and then onViewCreated loads nothing.
     */
    private val videoID get() = arguments?.getString("video_id")

    private var videoVO: FirestoreVideoVO? = null

    /**
     * Supplied by Koin's viewModel delegate for this fragment; both the first load and the
     * description load go through it.
     */
    private val viewModel: VideoDetailViewModel by viewModel()

    companion object {
        const val TAG = "VideoInfoBottomSheet"
        // Injected lazily from Koin's global container, so newInstance needs Koin started. It is
        // used only to read the tablet flag and the display height.
        private val mContext: Context by KoinJavaComponent.inject(Context::class.java)

        fun newInstance(videoId: String, pageProperties: PageProperties): VideoInfoBottomSheetFragment {
            val isTablet = mContext.resources.getBoolean(R.bool.is_tablet)
            val screenHeight = DisplayHelper.getDisplayHeight(mContext)
            // Tablets peek at 90% of the display height, phones at the full height; for example, a
            // 2000 px screen gives 1800 px on a tablet and 2000 px on a phone.
            val peekH = if (isTablet) (screenHeight * 0.9).toInt() else screenHeight

            return VideoInfoBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putInt("arg.peek.height", peekH)
                    putString("video_id", videoId)
                    putParcelable("pageProperties", pageProperties)
                }
            }
        }

        fun navToThis(breadcrumb: ArrayList<String>? = null, params: String) {
            val fragment = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.VideoInfo, breadcrumb, params)
            EventBus.getDefault().post(
                NavigateToFragmentEvent(fragment, true, false)
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_video_info_bottomsheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            dismiss()
        }
        videoID?.let {
            viewModel.getVideoForId(it)?.onSuccess {
                // The result is cast to FirestoreVideoVO?, and updateUI runs only inside the
                // success callback, so the views stay empty until this load succeeds.
                videoVO = it.result as FirestoreVideoVO?
                updateUI()
            }
        }
    }

    private fun updateUI() {
        titleLabel.text = videoVO?.title
        teacherValue.text = videoVO?.allTeacherString
        levelValue.setLevels(videoVO?.getLevelNumbers())
        durationValue.text = videoVO?.durationString
        styleValue.text = videoVO?.allStyles
        effortValue.text = videoVO?.effort?.toString()
        accessoriesValue.text = videoVO?.accessoriesString
        targetValue.text = videoVO?.targetString
        ratingDisplayView.setCount(videoVO?.ratingCount)
        ratingDisplayView.setRating(videoVO?.rating)
        // The description is loaded in a second request once the basic video data is shown
        videoVO?.videoId?.let {
            viewModel.getVideoForId(it.toString())?.onSuccess {
               val description = (it.result as FirestoreVideoVO).description
                // A null description leaves the text view untouched. Otherwise the HTML is
                // rendered with bullet radius and gap sizes taken from dimension resources.
                if (description != null) {
                    val bulletRadius = resources.getDimensionPixelSize(R.dimen.bulletpoint_radius)
                    val gapWidth = resources.getDimensionPixelSize(R.dimen.bulletpoint_gap)
                    descriptionTextView.text = TextHelper.fromHtml(
                        text = description,
                        bulletRadius = bulletRadius,
                        gapWidth = gapWidth
                    )
                }
            }
        }
    }
}
