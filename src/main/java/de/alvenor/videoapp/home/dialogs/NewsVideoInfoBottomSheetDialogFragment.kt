/*
 * Shows a video description as formatted text in a rounded bottom sheet with a close button. The
 * description travels as a string argument from newInstance to onViewCreated. There it is
 * converted from HTML, with bullet sizes taken from dimension resources.
 */
package de.alvenor.videoapp.home.dialogs

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import de.telbenor.text.TextHelper
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.dialogs.ARoundedBottomSheetDialogFragment

class NewsVideoInfoBottomSheetDialogFragment : ARoundedBottomSheetDialogFragment() {

    companion object {

        const val TAG = "NewsVideoInfoDialog"
        const val ARG_VIDEO_DESC = "arg.video.desc"

        /**
         * A null description is stored as is and later leaves the text view untouched.
         */
        fun newInstance(desc: String?): NewsVideoInfoBottomSheetDialogFragment {
            val fragment = NewsVideoInfoBottomSheetDialogFragment()
            val args = Bundle()
            args.putString(ARG_VIDEO_DESC, desc)
            fragment.arguments = args
            return fragment
        }
    }

    /*
     *   LC-Methods
     ***************************************************************************************/
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_news_video_info_bottomsheet_fragment, container, false)
    }

    /**
     * When the argument is absent or null, the text view keeps its layout content. Otherwise the
     * bullet radius and gap dimensions are read in pixels and passed with the HTML to
     * TextHelper.fromHtml, and the result is shown in the text view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // add close btn click listener
        requireView().findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            dismiss()
        }

        // get description text
        arguments?.getString(ARG_VIDEO_DESC)?.apply {
            // get bullet size pixels
            val size = resources.getDimensionPixelSize(R.dimen.bulletpoint_radius)
            // get bullet gap pixels
            val gap = resources.getDimensionPixelSize(R.dimen.bulletpoint_gap)
            // convert text-html to spanned
            val textSpanned = TextHelper.fromHtml(this, size, gap)
            // apply spanned to text-view
            requireView().findViewById<TextView>(R.id.textView).text = textSpanned
        }
    }
}
