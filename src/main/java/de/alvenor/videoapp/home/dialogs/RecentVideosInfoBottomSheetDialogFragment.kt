/*
 * Shows a video description in a rounded bottom sheet. newInstance stores the description in the
 * fragment arguments, which Android restores when the fragment is recreated. onCreateView inflates
 * the sheet layout. onViewCreated wires the close button and renders the stored text as HTML with
 * bullet-point spacing.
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

class RecentVideosInfoBottomSheetDialogFragment : ARoundedBottomSheetDialogFragment() {
    companion object {
        const val TAG = "RecentVideoInfoDialog"
        const val ARG_VIDEO_DESC = "arg.video.desc"

        /**
         * A null description is stored as-is, and the text view then keeps whatever the layout
         * sets.
         */
        fun newInstance(desc: String?): RecentVideosInfoBottomSheetDialogFragment {
            return RecentVideosInfoBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_VIDEO_DESC, desc)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_news_video_info_bottomsheet_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val closeButton = view.findViewById<ImageButton>(R.id.closeButton)
        closeButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            dismiss()
        }

        val textView = view.findViewById<TextView>(R.id.textView)

        // If the arguments or the description are missing, the text view is left untouched.
        arguments?.let {
            val videoDesc = it.getString(ARG_VIDEO_DESC)
            videoDesc?.let { desc ->
                val radius = resources.getDimensionPixelSize(R.dimen.bulletpoint_radius)
                val gap = resources.getDimensionPixelSize(R.dimen.bulletpoint_gap)
                textView.text = TextHelper.fromHtml(desc, radius, gap)
            }
        }
    }
}
