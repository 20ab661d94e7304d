/*
 * Shows a bottom sheet listing the sort options passed in its arguments, with the currently
 * selected option's sort type handed to the list adapter. Tapping an option calls the target
 * fragment's onActivityResult directly with that option, then dismisses the sheet. The close
 * button only dismisses, so the target gets no result. navToThis builds the sheet through
 * ViewstatesFactory, makes the caller its target fragment under REQUEST_CODE_SELECT_SORT_VO and
 * posts a NavigateToFragmentEvent on the default EventBus to show it.
 */
package de.alvenor.videoapp.video.bottomsheets

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.components.sorting.adapters.SortBottomSheetAdapter
import de.alvenor.videoapp.global.dialogs.ABottomSheetDialogFragment
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.model.vo.VideoSortVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory

import org.greenrobot.eventbus.EventBus

class VideoSortBottomSheetFragment : ABottomSheetDialogFragment(), SortBottomSheetAdapter.OnClickListener {

    companion object {
        const val ARG_SORT_VOS = "arg.sort_vos"
        const val ARG_SELECTED_SORT_VO = "arg.selected_sort_vo"
        const val REQUEST_CODE_SELECT_SORT_VO = 1

        fun newInstance(sortVOs: ArrayList<VideoSortVO>?,
                        selectedSortVO: VideoSortVO,
                        pageProperties: PageProperties): VideoSortBottomSheetFragment {
            val videoSortBottomSheetFragment = VideoSortBottomSheetFragment()
            val args = Bundle()
            args.putParcelableArrayList(ARG_SORT_VOS, sortVOs)
            args.putParcelable(ARG_SELECTED_SORT_VO, selectedSortVO)
            // This key is a plain literal rather than a companion constant, so any code reading it
            // back must use the same string.
            args.putParcelable("pageProperties", pageProperties)
            videoSortBottomSheetFragment.arguments = args
            return videoSortBottomSheetFragment
        }

        /**
         * This help method navigates directly to the dialog.
         */
        fun navToThis(targetFragment: Fragment, pageProperties: PageProperties? = null, sortVOs: ArrayList<VideoSortVO>, selectedSortVO: VideoSortVO?) {
            val videoSortBottomSheetFragment = ViewstatesFactory.makeFragment(
                    ViewstatesFactory.ViewstateType.VideoSortBottomSheet,
                    pageProperties?.breadcrumb,
                    sortVOs,
                    selectedSortVO
            )
            // The target fragment and request code set here are what updateIntent later reads
            // through targetFragment and targetRequestCode.
            videoSortBottomSheetFragment.setTargetFragment(targetFragment, REQUEST_CODE_SELECT_SORT_VO)

            EventBus.getDefault().post(NavigateToFragmentEvent(videoSortBottomSheetFragment, true, false))
        }
    }

    /**
     * Read from the arguments on each access, so it is null when arguments are missing or were
     * built without this key.
     */
    private val sortVOs: ArrayList<VideoSortVO>?
        get() = arguments?.getParcelableArrayList(ARG_SORT_VOS)

    private val selectedSortVO: VideoSortVO?
        get() = arguments?.getParcelable(ARG_SELECTED_SORT_VO) as VideoSortVO?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rounded_sort_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rvStyles = view.findViewById<RecyclerView>(R.id.rv_styles)
        val closeButton = view.findViewById<ImageView>(R.id.closeButton)

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rvStyles.setHasFixedSize(true)
        rvStyles.clipToPadding = false
        rvStyles.layoutManager = layoutManager

        // A null selection passes a null sort type to the adapter.
        val adapter = SortBottomSheetAdapter(sortVOs, selectedSortVO?.sortType, this)
        rvStyles.adapter = adapter

        closeButton.setOnClickListener({ v ->
            v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            dismiss()
        })
    }

    override fun onItemClick (videoSortVO: VideoSortVO) {
        // The result is delivered before dismiss, so the target has the new choice by the time the
        // sheet closes.
        updateIntent(videoSortVO)
        dismiss()
    }

    // MARK: - Immediate events
    private fun updateIntent(sortVO: VideoSortVO) {
            val resultIntent = Intent()
            // The result uses the same key as the argument, so the receiver reads the chosen
            // option with ARG_SELECTED_SORT_VO.
            resultIntent.putExtra(ARG_SELECTED_SORT_VO, sortVO)
            // If no target fragment was set, the safe call skips delivery and the choice is
            // dropped.
            targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, resultIntent)
    }
}
