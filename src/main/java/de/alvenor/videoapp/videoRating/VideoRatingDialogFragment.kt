/*
 * A full-screen dialog that collects a difficulty level, a star rating and a comment for one video
 * and sends them through a video service. The companion either builds the fragment with the video
 * id and page properties in its arguments or has a factory build it and posts a navigation event.
 * When the view is created, the video record is looked up by that id. Level buttons fill a shared
 * JSON feedback object and unlock saving, and saving adds stars and comment, then rates the loaded
 * video and dismisses the dialog.
 */
package de.alvenor.videoapp.videoRating

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RatingBar

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.dialogs.AFullscreenDialogFragment
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.model.IVideosModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.services.video.IVideoService
import de.alvenor.videoapp.global.services.video.VideoService

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

class VideoRatingDialogFragment : AFullscreenDialogFragment() {

    companion object { private const val TAG = "VideoRatingDialog"

        /**
         * The "video_id" key must match the one read by the videoID getter, or the dialog cannot
         * load its video.
         */
        fun newInstance(videoID: String, pageProperties: PageProperties): VideoRatingDialogFragment {

            val myFragment = VideoRatingDialogFragment()

            val args = Bundle()
            args.putString("video_id", videoID)
            args.putParcelable("pageProperties", pageProperties)
            myFragment.arguments = args

            return myFragment
        }

        /**
         * The fragment is built by ViewstatesFactory for the VideoRating type rather than by
         * newInstance, then handed to whoever listens for the navigation event.
         */
        fun navToThis(breadcrumb: ArrayList<String>? = null, videoID: String) {
            val f = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.VideoRating, breadcrumb, videoID)
            EventBus.getDefault().post(NavigateToFragmentEvent(f, false, false))
        }
    }

    // InjectProperties
    private val mVideosModel: IVideosModel by KoinJavaComponent.inject(IVideosModel::class.java)
    /**
     * Created directly here, while the videos model comes from Koin injection.
     */
    private val videoService: IVideoService = VideoService()

    // Properties
    private val videoID: String? get() { return this.arguments?.getString("video_id") }
    /**
     * Stays null until the lookup in onViewCreated succeeds; while it is null, saving sends
     * nothing.
     */
    private var videoVO: FirestoreVideoVO? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? { return inflater.inflate(R.layout.fragment_video_rating_dialog, container, false) }


    // Rating
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val closeButton = view.findViewById<ImageView>(R.id.closeButton)
        val saveButton = view.findViewById<Button>(R.id.saveButton)
        val skillEasyImageButton = view.findViewById<ImageButton>(R.id.skillEasyImageButton)
        val skillGoodImageButton = view.findViewById<ImageButton>(R.id.skillGoodImageButton)
        val skillHardImageButton = view.findViewById<ImageButton>(R.id.skillHardImageButton)
        val starCommentEditText = view.findViewById<EditText>(R.id.starCommentEditText)
        val starRatingBar = view.findViewById<RatingBar>(R.id.starRatingBar)


        // CloseHitArea
        closeButton.setOnClickListener {
            (it as View).performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

            this.dismiss()
        }


        // Build Feedback Object
        val params = JSONObject()
        // The listeners below keep references to these objects, so their later puts change what
        // params holds. The final shape is {"video_feedback": {"comment": {"comment": …},
        // "video_level": …, "video_stars": …}}.
        val videoFeedback = JSONObject()
        val videoComment = JSONObject()
        videoFeedback.put("comment", videoComment)
        params.put("video_feedback", videoFeedback)


        // VideoObject
        this.videoID?.let { vID -> this.context?.let { this.mVideosModel.getVideoWithID(it, vID)?.onSuccess { videoVO = it.result } } }




        // Easy Level
        skillEasyImageButton.setOnClickListener {
            (it as View).performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

            // Each level button overwrites "video_level" and clears the other two selections, so
            // the buttons act as a single choice and only the last tapped level is sent.
            videoFeedback.put("video_level", Constants.VideoRateLevels.Easy)
            skillEasyImageButton.isSelected = true
            skillGoodImageButton.isSelected = false
            skillHardImageButton.isSelected = false
            saveButton.isEnabled = true
        }

        // Good Level
        skillGoodImageButton.setOnClickListener {
            (it as View).performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

            videoFeedback.put("video_level", Constants.VideoRateLevels.Good)
            skillEasyImageButton.isSelected = false
            skillGoodImageButton.isSelected = true
            skillHardImageButton.isSelected = false
            saveButton.isEnabled = true
        }

        // Hard Level
        skillHardImageButton.setOnClickListener {
            (it as View).performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

            videoFeedback.put("video_level", Constants.VideoRateLevels.Hard)
            skillEasyImageButton.isSelected = false
            skillGoodImageButton.isSelected = false
            skillHardImageButton.isSelected = true
            saveButton.isEnabled = true
        }

        // Comment
        starCommentEditText.setOnClickListener {
            // The cursor is made visible on the first tap and is not hidden again here.
            starCommentEditText.isCursorVisible = true
        }


        // Save & Rate
        saveButton.isEnabled = false
        // A rating change only gives haptic feedback; the value is read from the bar when saving.
        starRatingBar.setOnRatingBarChangeListener { _, _, _ -> view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK) }
        // Saving starts disabled and is enabled only by a level button, so "video_level" is always
        // set by the time this runs.
        saveButton.setOnClickListener {
            (it as View).performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

            // Fill Feedback Object
            videoFeedback.put("video_stars", starRatingBar.rating)
            videoComment.put("comment",  starCommentEditText.text)

            // Perform Save and Rate
            this.videoVO?.let {
                // Disabled to stop repeat taps while the request runs. If the video has not
                // loaded, the tap still writes stars and comment into the object, but nothing is
                // sent and the button stays enabled.
                saveButton.isEnabled = false
                // The dialog closes only after the rating task has finished.
                videoService.rate(it, params).continueWith { this.dismiss() }
            }
        }



    }


}
